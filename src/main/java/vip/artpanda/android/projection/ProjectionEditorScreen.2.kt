package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

private val ProjectionMuted = Color(0xFF737373)

@Composable
private fun ProjectionTools(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    narrow: Boolean
) {
    // White is drawn before the clip, so it fills the square corners behind the rounded grey
    // track.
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
        // One equal-width button per enum entry. A new entry needs a glyph branch below, because
        // that `when` has no else, and it gets the selectedTool highlight by default.
        for (tool in ProjectionEditorTool.entries) {
            // Size and corners are toggles; the other tools are highlighted when selected.
            val selected = when (tool) {
                ProjectionEditorTool.SIZE -> state.proportionalScaling
                ProjectionEditorTool.CORNERS -> state.cornerCorrection
                else -> state.selectedTool == tool
            }
            // Clipping before clickable keeps the ripple inside the rounded shape. The 44dp
            // minimum keeps the tap target usable when labels are short.
            Row(
                modifier = Modifier
                    .weight((1.0).toFloat())
                    .heightIn(min = (44.0).dp)
                    .clip(RoundedCornerShape((12.0).dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable(enabled = state.canAdjust) { actions.tool(tool) }
                    .localizedSemantics {
                        // `this.` is required because the local `selected` shadows the semantics
                        // property.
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
                // The label takes the width left after the 19dp glyph.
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
