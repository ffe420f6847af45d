/*
 * Draws a modal sheet: a scrim fills the screen, and a white column with rounded top corners
 * covers its bottom 92 percent. Closing can come from three places, the scrim, the header and a
 * downward drag, and each receives the same enabled flag, so a caller can freeze them all at once,
 * for example while a save runs. Content follows the header inside the column, padded clear of the
 * navigation bar.
 */
package vip.artpanda.android.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import vip.artpanda.android.ui.FirstEditionSheetHeader

/**
 * A white sheet over a dimmed scrim. Tapping the scrim, the close button or dragging the sheet
 * down closes it, unless enabled is false; back appears only with onBack.
 */
@Composable
fun PersonalBottomSheet(
    title: String,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val focus = LocalFocusManager.current
    val density = LocalDensity.current
    // The drag handler keeps running across recompositions, so it calls the latest onClose.
    val close by rememberUpdatedState(onClose)
    Box(Modifier.fillMaxSize()) {
        // No indication is given, so tapping the scrim shows no ripple.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = .34f))
                .clickable(remember { MutableInteractionSource() }, null, enabled = enabled) {
                    focus.clearFocus()
                    onClose()
                },
        )
        // The drag handler is keyed on enabled and density, so it restarts with the new values
        // when either changes; the tap handler is keyed on Unit and is never restarted.
        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(.92f)
                .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                .background(Color.White)
                .pointerInput(Unit, PersonalBottomSheetTapHandler)
                .pointerInput(enabled, density, PersonalBottomSheetDragHandler(enabled, density, focus) { close() })
                .windowInsetsPadding(WindowInsets.navigationBars)
                .testTag("personal.sheet"),
        ) {
            // The header receives the same enabled flag as the scrim and the drag handler.
            FirstEditionSheetHeader(title, onClose, onBack, enabled)
            content()
        }
    }
}
