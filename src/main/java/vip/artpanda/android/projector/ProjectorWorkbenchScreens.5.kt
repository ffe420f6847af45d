package vip.artpanda.android.projector

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import vip.artpanda.android.R
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.localizedSemantics

// Projection mode selector button of the projector workbench: shows the current mode
// label and a switching or swap indicator.
@Composable
private fun WorkbenchProjectionMode(
    mode: ProjectorProjectionMode,
    switching: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val contentDescription = stringResource(R.string.workbench_projection_mode)
    // Switching takes precedence over the mode; any mode other than SIDE shows the front label.
    val stateText = stringResource(
        if (switching) R.string.workbench_projection_switching
        else if (mode == ProjectorProjectionMode.SIDE) R.string.workbench_projection_side
        else R.string.workbench_projection_front,
    )
    // The 48 dp minimum height keeps the standard minimum touch target.
    OutlinedButton(
        onClick = onSelect,
        modifier = modifier
            .widthIn(min = 88.dp)
            .heightIn(min = 48.dp)
            .localizedSemantics {
                // The local val shadows the semantics property of the same name, so `this.` is
                // needed to set the property rather than the val.
                this.contentDescription = contentDescription
                stateDescription = stateText
            }
            .testTag("projector.projection-mode"),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = ArtpandaColors.Text,
        ),
        border = BorderStroke(1.dp, ArtpandaColors.Line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Keyed on the resolved text, so the label fades over 160 ms only when the shown string
        // changes.
        Crossfade(
            targetState = stateText,
            label = "projection-mode-label",
            animationSpec = tween(160),
        ) {
            // Kept to one unwrapped line so the button's height does not change when the label
            // changes.
            Text(it, maxLines = 1, softWrap = false)
        }
        Spacer(Modifier.width(8.dp))
        if (switching) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 1.5.dp,
            )
        } else {
            // No content description here because the button's own semantics already carry the
            // description and state.
            LocalizedIcon(
                Icons.Outlined.SwapHoriz,
                null,
                Modifier.size(16.dp),
            )
        }
    }
}
