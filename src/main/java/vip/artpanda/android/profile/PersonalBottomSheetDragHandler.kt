/*
 * Closes the personal bottom sheet when a drag ends mostly downward past a distance threshold,
 * clearing focus before calling onClose.
 */
package vip.artpanda.android.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class PersonalBottomSheetDragHandler(
    private val dismissEnabled: Boolean,
    private val density: Density,
    private val focus: FocusManager,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Totals cover one gesture and are reset at each drag start.
        var dx = 0f
        var dy = 0f
        detectDragGestures(
            onDragStart = { dx = 0f; dy = 0f },
            onDragEnd = {
                if (dismissEnabled && dy > with(density) { 60.dp.toPx() } && dy > abs(dx) * 1.5f) {
                    // Reached only when dismissal is enabled, downward travel exceeds 60 dp and is
                    // more than 1.5 times the horizontal travel; with dy 100 px, dx 50 px passes,
                    // while dx 70 px fails because 105 > 100.
                    focus.clearFocus()
                    onClose()
                }
            },
        ) { change, drag ->
            dx += drag.x
            dy += drag.y
            // Consuming each change keeps the drag from reaching other pointer handlers.
            change.consume()
        }
    }
}
