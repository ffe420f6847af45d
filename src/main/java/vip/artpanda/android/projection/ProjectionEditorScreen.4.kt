package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.East
import androidx.compose.material.icons.filled.North
import androidx.compose.material.icons.filled.South
import androidx.compose.material.icons.filled.West
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

private val ProjectionInk: Color = Color(0xFF202020)
private val ProjectionMuted: Color = Color(0xFF737373)
private val ProjectionAccent: Color = Color(0xFFE2222D)
/**
 * Indexed by corner number 0..3 and read in that order everywhere below. Index 3 sits bottom-left
 * and 2 bottom-right, so the corners run clockwise from the top-left.
 */
private val ProjectionCornerTitles: List<String> = listOf("左上角", "右上角", "右下角", "左下角")

// Control panel for the selected tool: corner picker with a nudge pad, or the mirror toggles.
@Composable
private fun ProjectionControls(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    layout: ProjectionEditorLayout,
) {
    val values = state.draft.values
    when (state.selectedTool) {
        ProjectionEditorTool.Corner -> Row(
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
                    // selectedCorner must stay within 0..3, or this lookup throws
                    // IndexOutOfBoundsException.
                    LocalizedText(ProjectionCornerTitles[state.selectedCorner], color = ProjectionInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    // Corners in visual order: top row left/right, bottom row left/right.
                    listOf(listOf(0, 1), listOf(3, 2)).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            pair.forEach { index ->
                                val selected = index == state.selectedCorner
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
                                            // The local `selected` shadows the semantics property,
                                            // so `this.` is needed to set the node's selected
                                            // state rather than reassign the local.
                                            this.selected = selected
                                        },
                                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Corner numbers are shown 1-based, matching the number in the
                                    // centre of the nudge pad.
                                    LocalizedText("${index + 1}", color = if (selected) ProjectionAccent else ProjectionMuted, fontSize = 11.sp)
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
            // 136dp fits the 3x3 pad exactly: three 44dp cells plus two 2dp gaps (3 * 44 + 2 * 2 =
            // 136).
            Column(
                Modifier.size(136.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 3x3 nudge pad: arrows on the edges, selected corner number in the middle.
                for (row in 0 until 3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                        for (col in 0 until 3) {
                            // Pairs compare by value, so each arrow claims one edge cell. The four
                            // grid corners and the centre fall through to a 44dp Box, which keeps
                            // the rows aligned.
                            when (row to col) {
                                // Negative dy moves up, following screen coordinates where y grows
                                // downward. Each tap nudges by one unit on a single axis.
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
        ProjectionEditorTool.Mirror -> Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // false is the horizontal toggle and true the vertical, so horizontal is drawn first.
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
                            // The two toggles write differently. Horizontal sends ToggleMirror, so
                            // it flips whatever the draft holds when applied. Vertical sends the
                            // negation of the value read during this composition.
                            actions.apply(if (vertical) ProjectionDraftAdjustment.SetVerticallyMirrored(!selected) else ProjectionDraftAdjustment.ToggleMirror)
                        }
                        .localizedSemantics { this.selected = selected },
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ProjectionGlyph(if (vertical) R.drawable.v1_projection_mirror_y else R.drawable.v1_projection_mirror_x, color = if (selected) ProjectionAccent else Color(0xFF4C4C4C))
                    LocalizedText(if (vertical) "垂直镜像" else "水平镜像", color = if (selected) ProjectionAccent else Color(0xFF4C4C4C), fontSize = 11.sp)
                }
            }
        }
        else -> Unit
    }
}
