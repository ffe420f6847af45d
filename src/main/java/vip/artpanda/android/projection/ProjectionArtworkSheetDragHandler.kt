/*
 * Pointer handler that closes a sheet once a vertical drag ends more than 60 dp downward. It adds
 * up the drag deltas and consumes each change, so parent handlers don't also react. At drag end it
 * compares the total with the threshold converted to pixels.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class ProjectionArtworkSheetDragHandler(
    private val density: Density,
    private val onClose: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The total is reset at each drag start, so every gesture is measured on its own; upward
        // movement subtracts from it.
        var cumulative = 0f
        detectVerticalDragGestures(
            onDragStart = { cumulative = 0f },
            onDragEnd = {
                if (cumulative > with(density) { 60.dp.toPx() }) onClose()
            },
            onVerticalDrag = { change, amount ->
                cumulative += amount
                change.consume()
            }
        )
    }
}
