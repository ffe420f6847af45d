/*
 * Follows a pointer drag of a point measured in dp and keeps the in-progress position in dragged
 * while the gesture lasts. Drag start copies the live point. Each move adds the pixel offset
 * divided by density and clamps the result to bounds. Drag end passes the normalized point to
 * whatever callback storePosition holds at that moment, then clears dragged. Cancel clears dragged
 * without storing anything.
 */
package vip.artpanda.android.support

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class SupportDragHandler(
    private val livePoint: State<SupportPoint>,
    private val dragged: MutableState<SupportPoint?>,
    private val bounds: SupportBounds,
    private val storePosition: State<(SupportPoint) -> Unit>,
    private val density: Density,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag offsets arrive in pixels and are converted to dp before clamping.
        detectDragGestures(
            onDragStart = {
                dragged.value = livePoint.value
            },
            onDragEnd = {
                dragged.value?.let { storePosition.value(bounds.normalize(it)) }
                dragged.value = null
            },
            onDragCancel = { dragged.value = null },
        ) { change, offset ->
            change.consume()
            // Uses the live point whenever no dragged value is held.
            val current = dragged.value ?: livePoint.value
            // For example, a 30 px move at density 3.0 adds 10 dp before clamping.
            dragged.value = bounds.clamp(
                SupportPoint(
                    x = current.x + offset.x / this@SupportDragHandler.density.density,
                    y = current.y + offset.y / this@SupportDragHandler.density.density,
                ),
            )
        }
    }
}
