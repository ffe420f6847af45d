package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.setSelected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

// Draws the effect choices of the projection editor: a divider, then a row of tappable tiles.
@Composable
private fun ProjectionEffects(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    modifier: Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFEFEFEF))
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This list sets the tile order from left to right.
            listOf(
                ProjectionArtworkEffect.LINE_ART,
                ProjectionArtworkEffect.BLACK_WHITE,
                ProjectionArtworkEffect.ORIGINAL,
            ).forEach { effect ->
                val enabled = effect != ProjectionArtworkEffect.ORIGINAL &&
                    state.draft.values.effect.isEnabled(effect)
                // Taps are ignored while canAdjust is false, but the highlight still follows the
                // draft. weight(1f) gives the three tiles equal widths, and the test tag comes
                // from the effect's wire value.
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
                                        // Tapping ORIGINAL discards the draft adjustments through
                                        // Reset instead of setting an effect value.
                                        ProjectionDraftAdjustment.Reset
                                    } else {
                                        // The new value is built from the draft at tap time, so
                                        // each tap switches only this effect and keeps the others
                                        // as they are.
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
                            // The else branch covers only ORIGINAL, since the list holds no other
                            // effect.
                            ProjectionArtworkEffect.LINE_ART -> R.drawable.v1_projection_line_art
                            ProjectionArtworkEffect.BLACK_WHITE -> R.drawable.v1_projection_grayscale
                            else -> R.drawable.v1_projection_reset
                        },
                        tint = if (enabled) Color(0xFFC92732) else Color(0xFF666666),
                    )
                    // The label uses the same colours as the glyph, so both switch together with
                    // the enabled state.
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
