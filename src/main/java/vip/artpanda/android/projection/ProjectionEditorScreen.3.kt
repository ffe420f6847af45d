package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import vip.artpanda.android.ui.localizedSemantics

// ProjectionStep: a labelled, bordered button that shows its content centred inside a box
// and is announced as a button.
@Composable
private fun ProjectionStep(label: String, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Keyed on label, so the same lambda is reused until the label changes.
    val semantics = remember(label) {
        { properties: SemanticsPropertyReceiver ->
            properties.contentDescription = label
            properties.role = Role.Button
        }
    }
    // Clip comes before background, so the fill follows the 13.dp corners, and the border repeats
    // the same shape to line up with it. Clickable is applied last, inside the clip, so its touch
    // feedback stays within the rounded box.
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
        // When disabled, the content is dimmed to 35% alpha, and clickable(enabled) ignores taps.
        CompositionLocalProvider(LocalContentColor provides Color(0xFF444444).copy(alpha = if (enabled) 1f else 0.35f)) { content() }
    }
}
