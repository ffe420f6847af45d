/*
 * Draws the projection editor as one full-screen column: a header with back and image-choice
 * actions, a status row, the preview stage, and a scrolling controls area. In that area the tool
 * bar stays pinned while the tool panel, effect tiles, layer toggles and failure feedback scroll
 * beneath it. Every tap goes to a callback in ProjectionEditorActions and every shown value is
 * read from ProjectionEditorState, so the screen keeps no editing state of its own. Section
 * heights come from ProjectionEditorLayout.resolve, which is also given the measured overflow of
 * the controls section, so the split between preview and controls can follow the real content
 * height. Most interactive parts are gated by state.canAdjust, and the image-choice and clear
 * actions also by state.removing.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.East
import androidx.compose.material.icons.filled.North
import androidx.compose.material.icons.filled.South
import androidx.compose.material.icons.filled.West
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

/**
 * Colour of the 1 dp line drawn under the pinned tool bar, which separates it from the content
 * scrolling beneath.
 */
private val ArtPandaHairline = Color(0xFFEFEFEF)

/**
 * Entry composable for the editor. navigationBarBottomInset is handed to the layout as a dp value,
 * so the controls area can reserve room above a system bar; it defaults to zero.
 */
@Composable
fun ProjectionEditorScreen(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    modifier: Modifier = Modifier,
    navigationBarBottomInset: Dp = 0.dp,
) {
    // Captured outside the size callback so that pixel heights reported by onSizeChanged can be
    // converted back into dp.
    val density = LocalDensity.current
    // BoxWithConstraints exposes maxWidth and maxHeight, which drive both the layout resolution
    // and the switch to narrow tool labels.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Extra dp the controls section needs beyond its nominal height. It is remembered per
        // width, selected tool and failure, so a change to any of these resets it to 0, and the
        // next measurement recomputes it instead of carrying a stale overflow over.
        var controlsExtra by remember(
            maxWidth,
            state.selectedTool,
            state.live.failure,
        ) { mutableDoubleStateOf(0.0) }
        // Recomputed on each recomposition. When a measurement writes a new controlsExtra, that
        // state write triggers another pass, and resolve then receives the updated value.
        val layout = ProjectionEditorLayout.resolve(
            maxWidth.value.toDouble(),
            maxHeight.value.toDouble(),
            navigationBarBottomInset.value.toDouble(),
            state.selectedTool != null,
            controlsExtra,
        )
        val horizontalPadding = layout.horizontalPadding.dp
        // A width of 350 dp or less switches the tool labels to smaller text and a tighter line
        // height.
        val narrow = maxWidth <= 350.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header height comes from the layout. The title takes weight 1, so it absorbs all
            // space between the 44 dp back button and the image-choice button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.headerHeight.dp)
                    .padding(horizontal = horizontalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(layout.headerSpacing.dp),
            ) {
                IconButton(
                    onClick = actions.back,
                    modifier = Modifier
                        .size(44.dp)
                        .localizedSemantics { contentDescription = "返回" },
                    content = ComposableSingletonsProjectionEditorScreenKt.glyph,
                )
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
                // Image-choice button. Its click is disabled while state.removing is true, so no
                // new artwork can be chosen while a removal is running.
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
            // Metadata row, in this order: a label that depends on whether artwork is loaded, the
            // status dot and text, then the optional clear and remove actions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.metadataHeight.dp)
                    .padding(horizontal = horizontalPadding)
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText(
                    text = if (state.hasArtwork) "当前画稿" else "投影画布",
                    color = ProjectionInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // Computed once and reused for the dot colour, the status text colour and the
                // decision to offer the clear action.
                val confirmed = state.live.status == ProjectionLiveStatus.CONFIRMED
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A 5 dp dot made fully round by the 50 percent corner shape. It takes the
                    // confirmed colour only when the live status is CONFIRMED.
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
                            // The retrying string replaces statusTitle only when all three
                            // conditions hold: status is RETRYING, no removal is running, and the
                            // failure is not a ProjectionNetworkException. For example, a network
                            // failure while retrying still shows statusTitle.
                            state.live.status == ProjectionLiveStatus.RETRYING &&
                                !state.removing &&
                                state.live.failure !is ProjectionNetworkException -> stringResource(
                                R.string.projection_retrying,
                            )
                            else -> state.statusTitle
                        },
                        color = when {
                            // Order matters here. Any failure wins over a confirmed status, so a
                            // CONFIRMED state that still carries a failure is tinted with the
                            // accent colour.
                            state.live.failure != null -> ProjectionAccent
                            confirmed -> Color(0xFF168349)
                            else -> ProjectionMuted
                        },
                        fontSize = 13.sp,
                        maxLines = 1,
                        modifier = Modifier.testTag("projection.frame-status"),
                    )
                }
                // A shown frame can be cleared from the projector; loaded artwork can be removed,
                // which returns the device to its connection QR code.
                if (confirmed && !state.removing) ProjectionTextAction("清屏", "projection.clear", actions.clear)
                // Remove is offered whenever state.canAdjust is true, regardless of the live
                // status.
                if (state.canAdjust) ProjectionTextAction("移除图片", "projection.remove", actions.remove)
            }
            // The preview stage spans the full width at the layout's preview height and receives
            // the same state, actions and layout objects as the rest of the screen.
            ProjectionStage(
                state = state,
                actions = actions,
                layout = layout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.previewHeight.dp),
            )
            // Fixed-height host for the scrolling controls. The divider is composed after the list
            // at TopStart, so it is drawn over the list's top edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.controlsHeight.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The top content padding adds 1 dp to the layout value, so the first item starts
                // just below the 1 dp divider that overlays the top of this box.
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
                    // The 34 dp hint row exists only when the layout reports that it has room for
                    // it.
                    if (layout.showsHint) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(34.dp),
                                contentAlignment = Alignment.Center,
                            ) {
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
                    // The tool bar is a sticky header, so it pins to the top of the list while the
                    // panels below scroll. Its white background keeps scrolled items from showing
                    // through it.
                    stickyHeader {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White),
                        ) {
                            ProjectionTools(
                                state = state,
                                actions = actions,
                                narrow = narrow,
                            )
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(ArtPandaHairline),
                            )
                        }
                    }
                    // Everything below the tools is a single item. Measuring it as one block is
                    // what lets its height be compared with the nominal section height.
                    item {
                        // Worked example: if the column measures 690 px at density 3.0, it is 230
                        // dp; if sectionHeight returns 200 dp, controlsExtra becomes 30. A column
                        // shorter than nominal gives 0, never a negative value.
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
                            // With a tool selected, a fixed 154 dp box holds the tool panel,
                            // padded 10 dp on top and 8 dp at the bottom. With no tool selected,
                            // nothing is added here.
                            state.selectedTool?.let {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(154.dp)
                                        .padding(top = 10.dp, bottom = 8.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The box height does not depend on the tool, so a tool whose
                                    // panel draws nothing still reserves the full 154 dp.
                                    ProjectionControls(
                                        state = state,
                                        actions = actions,
                                        layout = layout,
                                    )
                                }
                            }
                            // The effects get 12 dp top padding only when no tool panel sits above
                            // them.
                            ProjectionEffects(
                                state = state,
                                actions = actions,
                                modifier = Modifier.padding(
                                    top = if (state.selectedTool == null) 12.dp else 0.dp,
                                ),
                            )
                            // Generated works carry a colour and a line-art layer: a tap shows and
                            // chooses a layer, and hides the one already chosen.
                            state.resolved?.layers?.takeIf { it.size > 1 }?.let { layers ->
                                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Visibility of each layer is read from state.selection. The
                                    // tag suffix comes from ProjectionArtworkSelection.wire, so
                                    // each layer button gets its own test tag.
                                    layers.forEach { layer ->
                                        val visible = state.selection.isVisible(layer.kind)
                                        ProjectionTextAction(
                                            if (layer.kind == ProjectionLayerKind.COLOR) "彩色" else "线稿",
                                            "projection.layer.${ProjectionArtworkSelection.wire(layer.kind)}",
                                            {
                                                // A visible layer that is not the selected kind gets
                                                // selectLayer. A tap on a hidden layer, or on the
                                                // layer already selected, goes to toggleLayer. For
                                                // example, with colour selected and line art
                                                // visible, tapping line art selects it, while
                                                // tapping colour again toggles it.
                                                if (visible && state.selection.selectedKind != layer.kind) actions.selectLayer(layer)
                                                else actions.toggleLayer(layer)
                                            },
                                            if (visible) ProjectionAccent else ProjectionMuted,
                                            state.canAdjust,
                                        )
                                    }
                                }
                            }
                            // Shown only while state.live.failure is set. The presentation is
                            // built from the error together with the currently selected transport,
                            // and its retry follows state.canAdjust.
                            state.live.failure?.let { failure ->
                                ProjectionFailureFeedback(
                                    failure = ProjectionFailurePresentation.from(
                                        error = failure,
                                        transport = state.draft.values.selectedTransport,
                                    ),
                                    enabled = state.canAdjust,
                                    retry = actions.retry,
                                )
                            }
                        }
                    }
                }
                // Drawn after the list inside the same box, so it sits on top of the scrolled
                // content at the top edge.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color(0xFFE9E9E9),
                )
            }
        }
    }
}

/**
 * Segmented tool bar with one equal-width cell per ProjectionEditorTool entry. Each cell sends
 * actions.tool with its own tool and switches fill, tint and the semantics selected flag according
 * to its selection.
 */
@Composable
private fun ProjectionTools(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    narrow: Boolean
) {
    // White is painted before the clip, so the area outside the rounded corners stays white. The
    // grey fill and the 4 dp inset then apply inside the clipped shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clip(RoundedCornerShape((16.0).dp))
            .background(Color(0xFFF4F4F4))
            .padding((4.0).dp),
        horizontalArrangement = Arrangement.spacedBy((5.0).dp),
        verticalAlignment = Alignment.Top
    ) {
        // Iterates every entry. The glyph when below has no else branch, so adding an entry needs
        // a matching drawable case before the code compiles.
        for (tool in ProjectionEditorTool.entries) {
            // Size and corners are toggles; the other tools are highlighted when selected.
            val selected = when (tool) {
                // SIZE and CORNERS mirror the proportional-scaling and corner-correction flags.
                // They can therefore appear selected while a different tool is state.selectedTool.
                ProjectionEditorTool.SIZE -> state.proportionalScaling
                ProjectionEditorTool.CORNERS -> state.cornerCorrection
                else -> state.selectedTool == tool
            }
            // Weight 1 splits the bar width evenly between the entries. The 44 dp minimum height
            // still lets a cell grow when its label wraps to a second line.
            Row(
                modifier = Modifier
                    .weight((1.0).toFloat())
                    .heightIn(min = (44.0).dp)
                    .clip(RoundedCornerShape((12.0).dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable(enabled = state.canAdjust) { actions.tool(tool) }
                    .localizedSemantics {
                        // The explicit this is required: a bare selected would name the local val,
                        // which cannot be assigned.
                        this.selected = selected
                        role = Role.Button
                        contentDescription = tool.title
                    }
                    .testTag("projection.tool.${tool.name.lowercase()}"),
                horizontalArrangement = Arrangement.spacedBy((5.0).dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ProjectionGlyph(
                    when (tool) {
                        ProjectionEditorTool.SIZE -> R.drawable.v1_projection_scale
                        ProjectionEditorTool.CORNERS -> R.drawable.v1_projection_corners
                        ProjectionEditorTool.ROTATION -> R.drawable.v1_projection_rotate
                        ProjectionEditorTool.MIRROR -> R.drawable.v1_projection_mirror_x
                    },
                    19.dp,
                    if (selected) Color(0xFFCE242F) else ProjectionMuted
                )
                // The label takes the width left after the glyph and can wrap to two lines. On
                // narrow screens it uses 10.5 sp text with a 14 sp line height instead of 12 sp
                // and 16 sp.
                LocalizedText(
                    tool.title,
                    modifier = Modifier.weight(1f),
                    color = if (selected) Color(0xFFCE242F) else ProjectionMuted,
                    fontSize = (if (narrow) (10.5).toFloat() else (12.0).toFloat()).sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = (if (narrow) (14.0) else (16.0)).sp,
                    maxLines = 2
                )
            }
        }
    }
}

// ProjectionStep: a labelled, bordered button that shows its content centred inside a box
// and is announced as a button.
@Composable
private fun ProjectionStep(label: String, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Remembered per label, so the same semantics lambda is reused across recompositions until the
    // label changes.
    val semantics = remember(label) {
        { properties: SemanticsPropertyReceiver ->
            properties.contentDescription = label
            properties.role = Role.Button
        }
    }
    // The clip comes before the background and the clickable, so both the fill and the press
    // ripple follow the 13 dp rounded shape. The border is drawn with that same shape.
    val modifier = Modifier
        .size(44.dp)
        .clip(RoundedCornerShape(13.dp))
        .background(Color(0xFFF8F8F8))
        .border(1.dp, Color(0xFFEBEBEB), RoundedCornerShape(13.dp))
        .clickable(enabled) { onClick() }
    Box(
        modifier.localizedSemantics(properties = semantics),
        contentAlignment = Alignment.Center,
    ) {
        // Content that reads LocalContentColor gets a dark grey that drops to 35 percent alpha
        // when the step is disabled.
        CompositionLocalProvider(LocalContentColor provides Color(0xFF444444).copy(alpha = if (enabled) 1f else 0.35f)) { content() }
    }
}

// Control panel for the selected tool: corner picker with a nudge pad, or the mirror toggles.
@Composable
private fun ProjectionControls(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    layout: ProjectionEditorLayout,
) {
    // Read once here and used for the mirror flags below.
    val values = state.draft.values
    when (state.selectedTool) {
        // Corner tool: the left column shows the current corner and a 2x2 picker, and the right
        // column holds the nudge pad.
        ProjectionEditorTool.CORNERS -> Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(layout.cornerToolSpacing.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.height(20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    LocalizedText("当前：", color = ProjectionMuted, fontSize = 13.sp)
                    // ProjectionCornerTitles is indexed directly by state.selectedCorner, so that
                    // value must be a valid index. The picker below only ever sends 0 to 3.
                    LocalizedText(ProjectionCornerTitles[state.selectedCorner], color = ProjectionInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    // Corners in visual order: top row left/right, bottom row left/right.
                    listOf(listOf(0, 1), listOf(3, 2)).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            pair.forEach { index ->
                                val selected = index == state.selectedCorner
                                // Each tile calls actions.corner with its index and shows index +
                                // 1 as its number, so the corners are labelled 1 to 4.
                                Row(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 44.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(if (selected) Color(0xFFFFF4F4) else Color(0xFFFAFAFA))
                                        .border(1.dp, if (selected) Color(0xFFEFBBBB) else Color(0xFFEDEDED), RoundedCornerShape(12.dp))
                                        .clickable(enabled = state.canAdjust) { actions.corner(index) }
                                        .localizedSemantics {
                                            contentDescription = "选择${ProjectionCornerTitles[index]}"
                                            this.selected = selected
                                        },
                                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    LocalizedText("${index + 1}", color = if (selected) ProjectionAccent else ProjectionMuted, fontSize = 11.sp)
                                    // removeSuffix trims that trailing character only when the
                                    // title ends with it, shortening the tile label. The
                                    // accessibility text still uses the full title.
                                    LocalizedText(
                                        ProjectionCornerTitles[index].removeSuffix("角"),
                                        modifier = Modifier.weight(1f),
                                        color = if (selected) ProjectionAccent else ProjectionMuted,
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Center,
                                        lineHeight = 14.sp,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // 136 dp fits exactly three 44 dp cells plus two 2 dp gaps: 3 × 44 + 2 × 2 = 136.
            Column(
                Modifier.size(136.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 3x3 nudge pad: arrows on the edges, selected corner number in the middle.
                for (row in 0 until 3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                        for (col in 0 until 3) {
                            // Only the four edge-middle cells are buttons. The four corner cells
                            // are empty 44 dp spacers, and the centre cell shows selectedCorner +
                            // 1.
                            when (row to col) {
                                // nudge takes x and y steps of one unit each. y grows downward, so
                                // up sends -1 and down sends +1; likewise left sends -1 on x and
                                // right sends +1.
                                0 to 1 -> ProjectionStep("向上微调角点", state.canAdjust, { actions.nudge(0.0, -1.0) }) { LocalizedIcon(Icons.Default.North, null, Modifier.size(22.dp)) }
                                1 to 0 -> ProjectionStep("向左微调角点", state.canAdjust, { actions.nudge(-1.0, 0.0) }) { LocalizedIcon(Icons.Default.West, null, Modifier.size(22.dp)) }
                                1 to 2 -> ProjectionStep("向右微调角点", state.canAdjust, { actions.nudge(1.0, 0.0) }) { LocalizedIcon(Icons.Default.East, null, Modifier.size(22.dp)) }
                                2 to 1 -> ProjectionStep("向下微调角点", state.canAdjust, { actions.nudge(0.0, 1.0) }) { LocalizedIcon(Icons.Default.South, null, Modifier.size(22.dp)) }
                                else -> Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { if (row == 1 && col == 1) LocalizedText("${state.selectedCorner + 1}", color = ProjectionAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
            }
        }
        // Mirror tool: two equal tiles, horizontal (false) first and vertical (true) second.
        ProjectionEditorTool.MIRROR -> Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(false, true).forEach { vertical ->
                val selected = if (vertical) values.isVerticallyMirrored else values.isMirrored
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) Color(0xFFFFF4F4) else Color(0xFFFAFAFA))
                        .border(1.dp, if (selected) Color(0xFFEFBBBB) else Color(0xFFEDEDED), RoundedCornerShape(12.dp))
                        .clickable(enabled = state.canAdjust) {
                            // The two axes use different adjustments. Horizontal always sends
                            // ToggleMirror, while vertical sends SetVerticallyMirrored with the
                            // negation of the flag read during this composition.
                            actions.apply(if (vertical) ProjectionDraftAdjustment.SetVerticallyMirrored(!selected) else ProjectionDraftAdjustment.ToggleMirror)
                        }
                        .localizedSemantics { this.selected = selected },
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ProjectionGlyph(if (vertical) R.drawable.v1_projection_mirror_y else R.drawable.v1_projection_mirror_x, tint = if (selected) ProjectionAccent else Color(0xFF4C4C4C))
                    LocalizedText(if (vertical) "垂直镜像" else "水平镜像", color = if (selected) ProjectionAccent else Color(0xFF4C4C4C), fontSize = 11.sp)
                }
            }
        }
        else -> Unit
    }
}

// Draws the effect choices of the projection editor: a divider, then a row of tappable tiles.
@Composable
private fun ProjectionEffects(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    modifier: Modifier,
) {
    // The effect tiles sit in a column under a 1 dp divider. The caller's modifier supplies the
    // top spacing.
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFEFEFEF))
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Three tiles in a fixed order, sharing the row width equally through weight 1.
            listOf(
                ProjectionArtworkEffect.LINE_ART,
                ProjectionArtworkEffect.BLACK_WHITE,
                ProjectionArtworkEffect.ORIGINAL,
            ).forEach { effect ->
                val enabled = effect != ProjectionArtworkEffect.ORIGINAL &&
                    state.draft.values.effect.isEnabled(effect)
                // Here enabled means highlighted, not clickable: ORIGINAL is never highlighted,
                // and the other two are highlighted when the draft effect has them on.
                // Clickability depends only on state.canAdjust.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (enabled) Color(0xFFFFF3F3) else Color.White)
                        .border(
                            width = 1.dp,
                            color = if (enabled) Color(0xFFEFB4B8) else Color(0xFFE9E9E9),
                            shape = RoundedCornerShape(14.dp),
                        )
                        .clickable(
                            enabled = state.canAdjust,
                            onClick = {
                                actions.apply(
                                    if (effect == ProjectionArtworkEffect.ORIGINAL) {
                                        // Tapping ORIGINAL resets the draft instead of toggling an
                                        // effect.
                                        ProjectionDraftAdjustment.Reset
                                    } else {
                                        // The other tiles send the draft's current effect value
                                        // with this effect toggled.
                                        ProjectionDraftAdjustment.SetEffect(
                                            state.draft.values.effect.toggling(effect),
                                        )
                                    },
                                )
                            },
                        )
                        .localizedSemantics { selected = enabled }
                        .testTag("projection.effect.${effect.wire}"),
                    horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProjectionGlyph(
                        icon = when (effect) {
                            ProjectionArtworkEffect.LINE_ART -> R.drawable.v1_projection_line_art
                            ProjectionArtworkEffect.BLACK_WHITE -> R.drawable.v1_projection_grayscale
                            else -> R.drawable.v1_projection_reset
                        },
                        tint = if (enabled) Color(0xFFC92732) else Color(0xFF666666),
                    )
                    LocalizedText(
                        when (effect) {
                            ProjectionArtworkEffect.LINE_ART -> "线稿"
                            ProjectionArtworkEffect.BLACK_WHITE -> "灰度"
                            else -> "原图"
                        },
                        color = if (enabled) Color(0xFFC92732) else Color(0xFF666666),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

// The failure-feedback row of the projection editor screen: a failure title and message
// beside an optional Bluetooth retry button.
@Composable
private fun ProjectionFailureFeedback(
  failure: ProjectionFailurePresentation,
  enabled: Boolean,
  retry: (Boolean) -> Unit,
) {
  // Top padding of 12 dp followed by vertical padding of 8 dp gives 20 dp above the row and 8 dp
  // below it.
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      LocalizedText(
        failure.title,
        color = ProjectionAccent,
        fontSize = 12.sp,
      )
      LocalizedText(
        text = failure.message,
        color = ProjectionMuted,
        fontSize = 11.sp,
      )
    }
    // The retry button appears only when the presentation allows Bluetooth. It calls retry with
    // true and follows the enabled flag passed in.
    if (failure.allowsBluetooth) {
      TextButton(
        onClick = { retry(true) },
        enabled = enabled,
        modifier = Modifier.heightIn(min = 44.dp),
        content = ComposableSingletonsProjectionEditorScreenKt.bluetoothBackupLabel,
      )
    }
  }
}

/**
 * Small tappable text used for clear, remove and the layer buttons. The clip comes before the
 * clickable, so the ripple is rounded. The padding comes after it, so the padded area is part of
 * the touch target, which is at least 32 dp tall. Colour defaults to the accent and enabled to
 * true.
 */
@Composable
private fun ProjectionTextAction(
    text: String,
    tag: String,
    onClick: () -> Unit,
    color: Color = ProjectionAccent,
    enabled: Boolean = true,
) {
    LocalizedText(
        text,
        Modifier
            .heightIn(min = 32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(tag),
        color,
        13.sp,
    )
}
