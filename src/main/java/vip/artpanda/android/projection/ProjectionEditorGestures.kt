/*
 * Turns pan, pinch and corner-drag gestures into draft adjustments, each measured from the values
 * captured when the gesture started rather than from the previous event. Pan and pinch share one
 * begin call and corner drags share another, so begin fires only when no gesture of its group is
 * already running. A pinch takes over from a running pan, and pans are ignored while a pinch runs.
 * With web geometry, moves are scaled into a 640x480 space; otherwise they change position scalars
 * or correction corners.
 */
package vip.artpanda.android.projection

internal class ProjectionEditorGestures(
    private val values: () -> ProjectionDraftValues,
    private val apply: (ProjectionDraftAdjustment) -> Unit,
    private val begin: () -> Unit,
    private val end: () -> Unit,
    private val scalingEnabled: () -> Boolean = { true },
) {
    // Values at pan start; null when no pan runs, and cleared when a pinch takes over.
    private var panStart: ProjectionDraftValues? = null
    // Size at pinch start; while it is non-null, pans are ignored.
    private var pinchStart: Double? = null
    // Start values for each corner index from 0 to 3, so several corners can be dragged at once.
    private val corners = mutableMapOf<Int, ProjectionDraftValues>()

    // Rejects NaN or infinite input and view sizes that are zero or negative, because those would
    // break the divisions below.
    private fun valid(dx: Double, dy: Double, width: Double, height: Double): Boolean =
        listOf(dx, dy, width, height).all(Double::isFinite) && width > 0 && height > 0

    fun pan(dx: Double, dy: Double, width: Double, height: Double) {
        if (pinchStart != null || !valid(dx, dy, width, height)) return
        if (panStart == null) {
            begin()
            panStart = values()
        }
        val start = panStart!!
        // View deltas are mapped into the 640x480 source space
        start.webGeometry?.let {
            apply(ProjectionDraftAdjustment.SetWebGeometry(it.moved(
                dx / width * 640,
                dy / height * 480,
                start.webImageTransform)))
            return
        }
        // A drag across a fifth of the view shifts the position by 1; for example, dx 200 on a
        // width of 1000 adds 1.0.
        apply(ProjectionDraftAdjustment.Set(ProjectionDraftScalar.HORIZONTAL_POSITION, start.horizontalPosition + dx / (width * .2)))
        apply(ProjectionDraftAdjustment.Set(ProjectionDraftScalar.VERTICAL_POSITION, start.verticalPosition + dy / (height * .2)))
    }

    fun pinch(scale: Double) {
        if (!scalingEnabled() || !scale.isFinite() || scale <= 0) return
        if (pinchStart == null) {
            if (panStart == null) begin()
            pinchStart = values().size
            // Dropping panStart makes this pinch own the end call.
            panStart = null
        }
        // For example, a start size of 2 and a scale of 1.5 sets the size to 3.
        apply(ProjectionDraftAdjustment.Set(ProjectionDraftScalar.SIZE, pinchStart!! * scale))
    }

    fun corner(index: Int, dx: Double, dy: Double, width: Double, height: Double) {
        if (index !in 0..3 || !valid(dx, dy, width, height)) return
        if (corners[index] == null) {
            if (corners.isEmpty()) begin()
            corners[index] = values()
        }
        val start = corners.getValue(index)
        start.webGeometry?.let {
            // The corner's target is its start point plus the drag, applied to the current
            // geometry so that corners dragged together keep their moves.
            val current = values().webGeometry ?: it
            val from = it.imagePoints(start.webImageTransform)[index]
            val now = current.imagePoints(start.webImageTransform)[index]
            apply(ProjectionDraftAdjustment.SetWebGeometry(current.movingCorner(index,
                from.x + dx / width * 640 - now.x,
                from.y + dy / height * 480 - now.y,
                start.webImageTransform)))
            return
        }
        // Correction points are in view fractions: dx 50 on a width of 500 moves the corner 0.1
        // from where it started.
        val p = start.correction.points[index]
        apply(ProjectionDraftAdjustment.SetCorrection(values().correction.movingCorner(index,
            ProjectionPoint(p.x + dx / width, p.y + dy / height))))
    }

    fun endPan() {
        panStart = null
        if (pinchStart == null) end()
    }

    fun endPinch() {
        pinchStart = null
        if (panStart == null) end()
    }

    fun endCorner(index: Int) {
        corners.remove(index)
        if (corners.isEmpty()) end()
    }

    // Clears all gesture state and calls end once, whatever was running.
    fun finish() {
        panStart = null
        pinchStart = null
        corners.clear()
        end()
    }
}
