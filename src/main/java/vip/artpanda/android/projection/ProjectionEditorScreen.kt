package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

private val ProjectionInk = Color(0xFF202020)
private val ProjectionMuted = Color(0xFF737373)
private val ProjectionAccent = Color(0xFFE2222D)

@Composable
fun ProjectionEditorScreen(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    modifier: Modifier = Modifier,
    topInset: Dp = 0.dp,
) {
    // Captured outside the lambda so onSizeChanged can turn pixels into dp. For example, 840 px at
    // density 3.0 gives 280 dp, and the nominal section height is subtracted from that.
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Measured overflow (in dp) of the controls section beyond its nominal height. It resets
        // to 0 whenever the width, the selected tool or the failure changes, so a height measured
        // for one panel never sizes another.
        var controlsExtra by remember(
            maxWidth,
            state.selectedTool,
            state.live.failure,
        ) { mutableDoubleStateOf(0.0) }
        // The layout is recomputed whenever controlsExtra changes. The onSizeChanged callback
        // below writes it, so this forms a measure-then-resize loop that settles once the reported
        // height stops changing.
        val layout = ProjectionEditorLayout.resolve(
            maxWidth,
            maxHeight,
            topInset,
            state.selectedTool != null,
            controlsExtra,
        )
        // This one padding value is shared by the header, the metadata row and the list content,
        // so all of them line up horizontally.
        val horizontalPadding = layout.horizontalPadding.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.headerHeight.dp)
                    .padding(horizontal = horizontalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(layout.headerSpacing.dp),
            ) {
                // The 44dp size gives the small 18dp icon a full touch target.
                IconButton(
                    onClick = actions.back,
                    modifier = Modifier
                        .size(44.dp)
                        .localizedSemantics { contentDescription = "返回" },
                ) {
                    // The description matches the button's own semantics label.
                    ArtPandaIcon(
                        resourceId = R.drawable.v1_nav_back,
                        size = 18.dp,
                        contentDescription = "返回",
                        tint = ProjectionInk,
                    )
                }
                LocalizedText(
                    text = "投图",
                    color = ProjectionInk,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 2.dp)
                        .localizedSemantics { heading() },
                )
                // Choosing a new image is disabled while a removal is in progress.
                Row(
                    modifier = Modifier
                        .height(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFF5F5F5))
                        .clickable(enabled = !state.removing, onClick = actions.choose)
                        .padding(horizontal = 10.dp)
                        .testTag("projection.choose-artwork"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ProjectionGlyph(R.drawable.v1_projection_image, 19.dp, ProjectionInk)
                    LocalizedText(
                        text = "选择图片",
                        color = ProjectionInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.metadataHeight.dp)
                    .padding(horizontal = horizontalPadding)
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The label switches depending on whether an artwork is loaded.
                LocalizedText(
                    text = if (state.hasArtwork) "当前画稿" else "投影画布",
                    color = ProjectionInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // This drives both the dot colour and the text colour, so the two stay in step.
                val confirmed = state.live.status == ProjectionLiveStatus.CONFIRMED
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (confirmed) Color(0xFF168349) else ProjectionMuted,
                            ),
                    )
                    LocalizedText(
                        text = when {
                            // The retry string appears only while retrying, not while removing,
                            // and not for a ProjectionNetworkException. Every other case falls
                            // back to statusTitle.
                            state.live.status == ProjectionLiveStatus.RETRYING &&
                                !state.removing &&
                                state.live.failure !is ProjectionNetworkException -> stringResource(
                                R.string.projection_retrying,
                            )
                            else -> state.statusTitle
                        },
                        color = when {
                            // A failure takes precedence over CONFIRMED, so the text turns
                            // accent-coloured even if the status is confirmed.
                            state.live.failure != null -> ProjectionAccent
                            confirmed -> Color(0xFF168349)
                            else -> ProjectionMuted
                        },
                        fontSize = 13.sp,
                        maxLines = 1,
                        modifier = Modifier.testTag("projection.frame-status"),
                    )
                }
            }
            ProjectionStage(
                state = state,
                actions = actions,
                layout = layout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.previewHeight.dp),
            )
            // The height comes from the resolved layout, which already includes controlsExtra. A
            // taller section therefore grows this Box rather than being clipped.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.controlsHeight.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The top padding gets an extra 1dp because the HorizontalDivider below is drawn
                // at the top of this same Box, over the list. Without it the first row would sit
                // under that line.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("projection.adjustments.scroll"),
                    contentPadding = PaddingValues(
                        start = horizontalPadding,
                        top = layout.controlsTopPadding.dp + 1.dp,
                        end = horizontalPadding,
                        bottom = layout.controlsBottomPadding.dp,
                    ),
                ) {
                    if (layout.showsHint) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Branch order matters. Missing artwork wins over everything, and
                                // corner correction wins over the tool and scaling checks.
                                LocalizedText(
                                    text = when {
                                        !state.hasArtwork -> "选择图片后即可调整画面"
                                        state.cornerCorrection ->
                                            "拖动角点粗调 · 点击箭头微调"
                                        state.selectedTool == null &&
                                            state.proportionalScaling ->
                                            "拖动整张画面 · 双指等比缩放"
                                        state.selectedTool == null -> "拖动整张画面"
                                        else -> "调整效果实时显示在画面中"
                                    },
                                    color = ProjectionMuted,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // The tool rail stays pinned while the sections below scroll. The white
                    // background keeps scrolled rows from showing through it.
                    stickyHeader {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White),
                        ) {
                            ProjectionToolRail(
                                state = state,
                                enabled = state.canAdjust,
                                onTap = actions.selectTool,
                            )
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(ArtPandaHairline),
                            )
                            ArtPandaDivider()
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                                // Height in dp beyond the nominal section height feeds back into the layout.
                                .onSizeChanged { size ->
                                    controlsExtra = maxOf(
                                        0.0,
                                        size.height.toDouble() / density.density -
                                            ProjectionEditorLayout.sectionHeight(
                                                state.selectedTool != null,
                                            ),
                                    )
                                },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The fixed 154dp panel exists only while a tool is selected. This is
                            // the same condition passed to sectionHeight, so the extra height is
                            // measured against the matching nominal value.
                            state.selectedTool?.let {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(154.dp)
                                        .padding(top = 10.dp, bottom = 8.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    ProjectionControls(
                                        state = state,
                                        actions = actions,
                                        layout = layout,
                                    )
                                }
                            }
                            // The 12dp top gap applies only when no tool panel sits above the
                            // effects.
                            ProjectionEffects(
                                state = state,
                                actions = actions,
                                modifier = Modifier.padding(
                                    top = if (state.selectedTool == null) 12.dp else 0.dp,
                                ),
                            )
                            // Feedback is rendered only when a failure is present. The transport
                            // label lets the presentation name the selected transport.
                            state.live.failure?.let { failure ->
                                ProjectionFailureFeedback(
                                    presentation = ProjectionFailurePresentation.from(
                                        throwable = failure,
                                        transportLabel = state.draft.values.selectedTransport,
                                    ),
                                    canAdjust = state.canAdjust,
                                    onRetry = actions.retry,
                                )
                            }
                        }
                    }
                }
                // Declared after the LazyColumn, so it draws on top of the list at the Box's top
                // edge.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color(0xFFE9E9E9),
                )
            }
        }
    }
}
