/*
 * Computes the uniform scale that fits an image's bounding box, after rotation by degrees, inside
 * a canvas.
 */
package vip.artpanda.android.projection

object ProjectionCanvasGeometry {
    const val WIDTH = 640.0
    const val HEIGHT = 480.0
    const val POSITION_TRAVEL = 0.2

    fun fitScale(
        imageWidth: Double,
        imageHeight: Double,
        rotation: Double,
        canvasWidth: Double,
        canvasHeight: Double
    ): Double {
        // The negated form also catches NaN sizes.
        if (!(imageWidth > 0.0 && imageHeight > 0.0)) return 1.0
        val radians = Math.PI * rotation / 180.0
        val cosine = kotlin.math.abs(kotlin.math.cos(radians))
        val sine = kotlin.math.abs(kotlin.math.sin(radians))
        // For example, 100x50 at 90° gives a 50x100 box; on 640x480 this is min(12.8, 4.8) = 4.8.
        val boxWidth = imageWidth * cosine + imageHeight * sine
        val boxHeight = imageWidth * sine + imageHeight * cosine
        return kotlin.math.min(canvasWidth / boxWidth, canvasHeight / boxHeight)
    }
}
