/*
 * Draws the projection preview on an Android canvas: the artwork warped into a four-corner frame,
 * a dashed outline of the visible area, and four corner arrows. Both drawing methods work in a
 * 640×480 design space and scale it to the view's width and height. When the draft values carry
 * web geometry, its basis, frame and image points take precedence. Otherwise the normalized
 * correction points and the size, position and mirror settings are used. drawGuides gets its arrow
 * positions from placements, and every canvas transform is wrapped in save and restoreToCount so
 * none reach the caller.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

object ProjectionPreviewDrawing {

    fun drawArtwork(canvas: Canvas, artwork: Bitmap, values: ProjectionDraftValues, width: Double, height: Double) {
        // Returns before touching the canvas for a recycled bitmap or a zero, negative, NaN or
        // infinite view size.
        if (artwork.isRecycled || width <= 0 || height <= 0 || !width.isFinite() || !height.isFinite()) return
        // Restored in finally, so even the early return after a failed matrix leaves the caller's
        // canvas state unchanged.
        val clip = canvas.save()
        try {
            canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
            // Maps the 640×480 design space onto the view; a 1280×960 view gives a scale of 2 on
            // both axes.
            canvas.scale((width / 640).toFloat(), (height / 480).toFloat())
            val geometry = values.webGeometry
            val basisWidth = geometry?.basisWidth ?: 640.0
            val basisHeight = geometry?.basisHeight ?: 480.0
            // Correction points are normalized, so (0.5, 0.5) becomes (320, 240); the frame needs
            // at least four points, paired in order with the source rectangle's corners.
            val frame = geometry?.frame
                ?: values.correction.points.map { ProjectionPoint(it.x * 640, it.y * 480) }
            val matrix = Matrix()
            val source = floatArrayOf(
                0f, 0f,
                basisWidth.toFloat(), 0f,
                basisWidth.toFloat(), basisHeight.toFloat(),
                0f, basisHeight.toFloat(),
            )
            // Flattens the first four frame points into x,y pairs; index 5, for example, reads
            // frame[2].y.
            val destination = FloatArray(8) { index ->
                val point = frame[index / 2]
                if (index % 2 == 0) point.x.toFloat() else point.y.toFloat()
            }
            // setPolyToPoly returns false for degenerate quads, and nothing is drawn then.
            if (!matrix.setPolyToPoly(source, 0, destination, 0, 4)) return
            canvas.concat(matrix)
            // Clipping after the concat keeps the artwork inside the warped frame.
            canvas.clipRect(0f, 0f, basisWidth.toFloat(), basisHeight.toFloat())
            val fitScale = ProjectionCanvasGeometry.fitScale(
                artwork.width.toDouble(), artwork.height.toDouble(), values.rotation, basisWidth, basisHeight,
            )
            // With web geometry the frame already places the image, so size and position offsets
            // are ignored.
            val scale = if (geometry != null) 1.0 else values.size
            // Each position unit is a fifth of the design size: horizontalPosition 0.5 moves the
            // centre from 320 to 384.
            canvas.translate(
                (basisWidth / 2 + if (geometry != null) 0.0 else values.horizontalPosition * 128).toFloat(),
                (basisHeight / 2 + if (geometry != null) 0.0 else values.verticalPosition * 96).toFloat(),
            )
            // A negative scale mirrors the image around the centre set by the translate above.
            canvas.scale(
                ((if (values.isMirrored) -1.0 else 1.0) * scale).toFloat(),
                ((if (values.isVerticallyMirrored) -1.0 else 1.0) * scale).toFloat(),
            )
            canvas.rotate(values.rotation.toFloat())
            // The bitmap is centred on the origin, so a 1280-pixel-wide artwork with fitScale 0.5
            // spans −320 to 320.
            val halfWidth = artwork.width * fitScale / 2
            val halfHeight = artwork.height * fitScale / 2
            canvas.drawBitmap(
                artwork,
                null,
                RectF((-halfWidth).toFloat(), (-halfHeight).toFloat(), halfWidth.toFloat(), halfHeight.toFloat()),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        } finally {
            canvas.restoreToCount(clip)
        }
    }

    fun placements(values: ProjectionDraftValues, width: Double, height: Double): List<ProjectionCornerArrowGeometry.Placement> {
        // Gives one placement per corner index from 0 to 3; web geometry passes a width-based
        // scale (width / 640), and the fallback passes the full view size.
        return List(4) { index ->
            values.webGeometry?.let { geometry ->
                ProjectionCornerArrowGeometry.placement(
                    geometry.imagePoints(values.webImageTransform),
                    index,
                    width / 640,
                )
            } ?: ProjectionCornerArrowGeometry.placement(values.correction, index, width, height)
        }
    }

    fun drawGuides(canvas: Canvas, values: ProjectionDraftValues, selected: Int, width: Double, height: Double) {
        // Web points are in 640×480 space, so x 320 on a 1080-wide view lands at 540; correction
        // points are normalized and only multiplied.
        val guide = values.webGeometry
            ?.let { geometry ->
                ProjectionWebGeometry.visiblePolygon(geometry.imagePoints(values.webImageTransform))
                    .map { point -> ProjectionPoint(point.x / 640 * width, point.y / 480 * height) }
            }
            ?: values.correction.points.map { point -> ProjectionPoint(point.x * width, point.y * height) }
        // An empty polygon skips the outline, but the arrows are still drawn.
        if (guide.isNotEmpty()) {
            val path = Path().apply {
                moveTo(guide[0].x.toFloat(), guide[0].y.toFloat())
                guide.drop(1).forEach { point -> lineTo(point.x.toFloat(), point.y.toFloat()) }
                close()
            }
            val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(243, 84, 69)
                style = Paint.Style.STROKE
                strokeWidth = 2f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
            }
            canvas.drawPath(path, guidePaint)
        }
        val placements = placements(values, width, height)
        // The selected arrow is drawn last so it stays on top.
        for (index in (0..3).sortedBy { it == selected }) {
            val placement = placements[index]
            // Corners with a non-positive scale are skipped.
            if (placement.scale <= 0) continue
            val local = ProjectionCornerArrowGeometry.vertices
            val arrow = Path().apply {
                moveTo(local[0].x.toFloat(), local[0].y.toFloat())
                local.drop(1).forEach { point -> lineTo(point.x.toFloat(), point.y.toFloat()) }
                close()
            }
            val clip = canvas.save()
            try {
                canvas.translate(placement.center.x.toFloat(), placement.center.y.toFloat())
                canvas.rotate((placement.angleRadians * 180 / Math.PI).toFloat())
                // Shrinks the arrow art so 288 units become 88 pixels at placement scale 1, a
                // factor of about 0.306.
                val arrowScale = (88 * placement.scale / 288).toFloat()
                canvas.scale(arrowScale, arrowScale)
                // Moves the art so its point (128, 128) sits on the placement centre, which makes
                // that point the pivot for rotation and scale.
                canvas.translate(-128f, -128f)
                canvas.drawPath(
                    arrow,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // A selected value outside 0..3 leaves every arrow white.
                        color = if (index == selected) Color.rgb(239, 59, 50) else Color.WHITE
                    },
                )
                // The stroke is drawn over the fill, and its 8-unit width shrinks with the arrow
                // scale to about 2.4 pixels at scale 1.
                canvas.drawPath(
                    arrow,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                        style = Paint.Style.STROKE
                        strokeWidth = 8f
                        strokeJoin = Paint.Join.MITER
                        strokeMiter = 4f
                    },
                )
            } finally {
                canvas.restoreToCount(clip)
            }
        }
    }
}
