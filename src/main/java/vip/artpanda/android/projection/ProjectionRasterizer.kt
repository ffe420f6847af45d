/*
 * Turns projection artwork into bitmaps and encoded image bytes. prepare flattens a list of layers
 * into one opaque bitmap: white underneath, colour layers first, line art on top, then an optional
 * pixel effect. render builds a 640x480 frame in one of three ways: plain black, warped through
 * web geometry, or placed by the legacy size, position and correction values; the last two end in
 * project, and guide arrows can follow. jpeg and png call render, compress its result and always
 * recycle it. Each public entry runs on the given dispatcher and checks for cancellation between
 * stages. Failures other than cancellation become ProjectionRenderException, and any bitmap the
 * entry created is recycled before the error is rethrown.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object ProjectionRasterizer {
    /**
     * A new Paint on every call, so setting a xfermode on one draw never carries over to another.
     */
    private fun paint() = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Recycled bitmaps and bitmaps with a zero-size side are rejected as unreadable artwork before
     * any drawing.
     */
    private fun requireImage(bitmap: Bitmap) {
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK)
        }
    }

    /**
     * DENSITY_NONE stops density scaling when the bitmap is drawn. Callers pass opaque = true only
     * for surfaces they fill completely before drawing.
     */
    private fun bitmap(width: Int, height: Int, opaque: Boolean): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            density = Bitmap.DENSITY_NONE
            setHasAlpha(!opaque)
        }

    suspend fun prepare(
        layers: List<ProjectionRasterLayer>,
        effect: ProjectionArtworkEffect,
        cpu: CoroutineDispatcher = Dispatchers.Default
    ): Bitmap = withContext(cpu) {
        if (layers.isEmpty()) throw ProjectionRenderException(ProjectionRenderError.NO_ARTWORK)
        // The sort is stable, so non-line-art layers keep their relative order and every LINE_ART
        // layer moves to the end to be drawn last. For example, [LINE_ART, COLOR] becomes [COLOR,
        // LINE_ART].
        val orderedLayers = layers.sortedBy { if (it.kind == ProjectionLayerKind.LINE_ART) 1 else 0 }
        var rendered: Bitmap? = null
        try {
        try {
            coroutineContext.ensureActive()
            orderedLayers.forEach { requireImage(it.bitmap) }
            // The first layer after sorting sets the output size from its original dimensions
            // rather than its bitmap size.
            val source = orderedLayers.first()
            if (source.originalWidth <= 0 || source.originalHeight <= 0) {
                throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK)
            }
            // The scale never enlarges and caps the long side at 1280 and the area at about 1.25
            // million pixels. For 4000x3000, 1280/4000 = 0.32 and sqrt(1250000/12000000) ≈ 0.323,
            // so 0.32 gives 1280x960. For 800x600 both limits exceed 1, so the scale stays 1.0.
            val scale = minOf(
                1.0,
                1280.0 / maxOf(
                    source.originalWidth,
                    source.originalHeight
                ),
                sqrt(
                    1_250_000.0 /
                        (source.originalWidth.toDouble() * source.originalHeight)
                )
            )
            val width = maxOf(1, (source.originalWidth * scale).roundToInt())
            val height = maxOf(1, (source.originalHeight * scale).roundToInt())
            if (width > ProjectionArtworkEffectPixels.MAXIMUM_DIMENSION ||
                height > ProjectionArtworkEffectPixels.MAXIMUM_DIMENSION ||
                width.toLong() * height > ProjectionArtworkEffectPixels.MAXIMUM_PIXEL_COUNT
            ) throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK)
            // Marked opaque because the next steps paint it white before any layer is drawn.
            rendered = bitmap(width, height, opaque = true)
            val canvas = Canvas(rendered)
            canvas.drawColor(Color.WHITE)
            // Every layer is stretched to fill this full rectangle, whatever its own aspect ratio.
            val destination = RectF(0f, 0f, width.toFloat(), height.toFloat())
            val normalPaint = paint()
            val hasColor = orderedLayers.any { it.kind == ProjectionLayerKind.COLOR }
            orderedLayers.forEach { layer ->
                coroutineContext.ensureActive()
                // When a colour layer exists, line art is first flattened onto white and then
                // multiplied in. White leaves the colour unchanged under multiply, so transparent
                // parts of the line art keep the colours and dark lines darken them. Without a
                // colour layer, line art is simply drawn over the white background.
                if (hasColor && layer.kind == ProjectionLayerKind.LINE_ART) {
                    val mask = bitmap(width, height, opaque = true)
                    try {
                        Canvas(mask).apply {
                            drawColor(Color.WHITE)
                            drawBitmap(layer.bitmap, null, destination, normalPaint)
                        }
                        val multiplyPaint = paint().apply {
                            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
                        }
                        canvas.drawBitmap(mask, null, destination, multiplyPaint)
                    } finally {
                        // The temporary mask is recycled even if drawing it throws.
                        mask.recycle()
                    }
                } else {
                    canvas.drawBitmap(layer.bitmap, null, destination, normalPaint)
                }
            }
            // For any effect except ORIGINAL, packed ARGB ints are unpacked to RGBA bytes, passed
            // through the effect, and repacked.
            if (effect != ProjectionArtworkEffect.ORIGINAL) {
                val pixels = IntArray(width * height)
                rendered.getPixels(pixels, 0, width, 0, 0, width, height)
                val rgba = ByteArray(pixels.size * 4)
                pixels.indices.forEach { pixelIndex ->
                    if (pixelIndex % 16_384 == 0) coroutineContext.ensureActive()
                    val color = pixels[pixelIndex]
                    val output = pixelIndex * 4
                    // Reorders ARGB to RGBA. For example, 0xFF112233 becomes the bytes 0x11, 0x22,
                    // 0x33, 0xFF.
                    rgba[output] = (color ushr 16).toByte()
                    rgba[output + 1] = (color ushr 8).toByte()
                    rgba[output + 2] = color.toByte()
                    rgba[output + 3] = (color ushr 24).toByte()
                }
                val transformed = ProjectionArtworkEffectPixels.apply(effect, rgba, width, height)
                pixels.indices.forEach { pixelIndex ->
                    if (pixelIndex % 16_384 == 0) coroutineContext.ensureActive()
                    val output = pixelIndex * 4
                    // Masking with 0xff undoes the sign extension of Kotlin bytes before each
                    // channel is shifted back into place.
                    pixels[pixelIndex] = ((transformed[output + 3].toInt() and 0xff) shl 24) or
                        ((transformed[output].toInt() and 0xff) shl 16) or
                        ((transformed[output + 1].toInt() and 0xff) shl 8) or
                        (transformed[output + 2].toInt() and 0xff)
                }
                rendered.setPixels(pixels, 0, width, 0, 0, width, height)
            }
            coroutineContext.ensureActive()
            rendered
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProjectionRenderException) {
            throw error
        } catch (error: Exception) {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK, error)
        } catch (error: OutOfMemoryError) {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK, error)
        }
        } catch (error: Throwable) {
            rendered?.recycle()
            throw error
        }
    }

    suspend fun render(
        artwork: Bitmap?,
        values: ProjectionDraftValues,
        blank: Boolean = false,
        guideCornerIndex: Int? = null,
        includeGuides: Boolean = true,
        cpu: CoroutineDispatcher = Dispatchers.Default
    ): Bitmap = withContext(cpu) {
        var result: Bitmap? = null
        try {
        try {
            coroutineContext.ensureActive()
            // In blank mode the artwork is never read, so it may be null. Otherwise the null and
            // image checks here are what make the later artwork!! calls hold.
            if (!blank) {
                if (artwork == null) throw ProjectionRenderException(ProjectionRenderError.NO_ARTWORK)
                requireImage(artwork)
            }
            val geometry = values.webGeometry
            // Blank wins over geometry, and web geometry wins over the legacy values.
            result = when {
                blank -> blackCanvas()
                geometry != null -> webCanvas(artwork!!, geometry, values)
                else -> legacyCanvas(artwork!!, values)
            }
            coroutineContext.ensureActive()
            // Only corner indices 0..3 get a highlighted guide.
            val selected = guideCornerIndex?.takeIf { it in 0 until 4 }
            // Guides are drawn only on artwork frames, and only when a valid corner is chosen.
            if (includeGuides && !blank && selected != null) addGuides(result, values, selected)
            coroutineContext.ensureActive()
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProjectionRenderException) {
            throw error
        } catch (error: Exception) {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK, error)
        } catch (error: OutOfMemoryError) {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK, error)
        }
        } catch (error: Throwable) {
            result?.recycle()
            throw error
        }
    }

    /**
     * The base for blank output and for every projected frame, so every result of render is
     * 640x480.
     */
    private fun blackCanvas(): Bitmap = bitmap(640, 480, opaque = true).also {
        Canvas(it).drawColor(Color.BLACK)
    }

    /**
     * Draws the artwork in the middle of a width x height area, sized by
     * ProjectionCanvasGeometry.fitScale for the current rotation.
     */
    private fun drawFitted(
        canvas: Canvas,
        artwork: Bitmap,
        values: ProjectionDraftValues,
        width: Double,
        height: Double,
        extraScale: Double,
        offsetX: Double,
        offsetY: Double
    ) {
        val fit = ProjectionCanvasGeometry.fitScale(
            artwork.width.toDouble(),
            artwork.height.toDouble(),
            values.rotation,
            width,
            height
        )
        val imageWidth = artwork.width * fit
        val imageHeight = artwork.height * fit
        canvas.save()
        // The canvas operations apply to the drawn bitmap in reverse order: it is rotated about
        // its centre, then mirrored and scaled by extraScale, then moved to the area's centre plus
        // the offset.
        canvas.translate((width / 2 + offsetX).toFloat(), (height / 2 + offsetY).toFloat())
        canvas.scale(
            ((if (values.isMirrored) -1 else 1) * extraScale).toFloat(),
            ((if (values.isVerticallyMirrored) -1 else 1) * extraScale).toFloat()
        )
        canvas.rotate(values.rotation.toFloat())
        canvas.drawBitmap(
            artwork,
            null,
            RectF(
                (-imageWidth / 2).toFloat(),
                (-imageHeight / 2).toFloat(),
                (imageWidth / 2).toFloat(),
                (imageHeight / 2).toFloat()
            ),
            paint()
        )
        // restore undoes the save above, so the caller's canvas matrix is left as it was.
        canvas.restore()
    }

    private suspend fun legacyCanvas(
        artwork: Bitmap,
        values: ProjectionDraftValues
    ): Bitmap {
        // The artwork is first drawn unwarped onto a black 640x480 bitmap.
        val canvas = blackCanvas()
        return try {
            // Size is floored at 0.05. Positions are scaled by 128 and 96, so horizontalPosition
            // 0.5 shifts the image 64 units right.
            drawFitted(
                Canvas(canvas),
                artwork,
                values,
                ProjectionCanvasGeometry.WIDTH,
                ProjectionCanvasGeometry.HEIGHT,
                maxOf(0.05, values.size),
                128 * values.horizontalPosition,
                96 * values.verticalPosition
            )
            // An identity correction returns the drawn bitmap as it is. Otherwise the correction
            // points are fractions that are scaled to pixels, so (0.1, 0.2) becomes (64, 96), and
            // the intermediate bitmap is recycled after warping.
            if (values.correction == ProjectionQuad.identity) canvas else {
                val quadrilateral = values.correction.points.map {
                    ProjectionPoint(it.x * 640, it.y * 480)
                }
                project(canvas, quadrilateral).also { canvas.recycle() }
            }
        } catch (error: Throwable) {
            canvas.recycle()
            throw error
        }
    }

    private suspend fun webCanvas(
        artwork: Bitmap,
        geometry: ProjectionWebGeometry,
        values: ProjectionDraftValues
    ): Bitmap {
        // Degrees to radians for the sin/cos test below.
        val rotation = values.rotation * PI / 180
        val corners = geometry.frame
        // The largest ratio of a frame edge to its basis side. Edges 0 and 2 are compared with
        // basisWidth, edges 1 and 3 with basisHeight. An edge of 480 over a basisWidth of 320
        // gives 1.5.
        val sourceScale = (corners.indices).maxOf { index ->
            val start = corners[index]
            val end = corners[(index + 1) % 4]
            hypot(end.x - start.x, end.y - start.y) / if (index % 2 == 0) {
                geometry.basisWidth
            } else {
                geometry.basisHeight
            }
        }
        // sin·cos is zero only at multiples of 90°, so any other rotation also counts as needing
        // antialiasing.
        val needsAntialiasing = ProjectionContinuousPixels.rotationNeedsAA(corners) ||
            abs(sin(rotation) * cos(rotation)) > 1.0e-5
        // With antialiasing the plane is rendered at 2.5x. Without it, the scale is at least 1 and
        // at most the source scale. Either way the plane never exceeds 960x720. Basis 640x480 with
        // sourceScale 1.5 and no antialiasing gives min(2.5, 1.5, 1.5, 1.5) = 1.5, a 960x720
        // plane.
        val scale = minOf(
            2.5,
            if (needsAntialiasing) {
                2.5
            } else {
                maxOf(1.0, sourceScale)
            },
            960.0 / geometry.basisWidth,
            720.0 / geometry.basisHeight
        )
        // Transparent, so areas the artwork does not cover stay at zero alpha when projected.
        val plane = bitmap(
            maxOf(1, (geometry.basisWidth * scale).roundToInt()),
            maxOf(1, (geometry.basisHeight * scale).roundToInt()),
            opaque = false
        )
        return try {
            Canvas(plane).apply {
                // Scaling the canvas lets drawFitted work in basis units even though the plane has
                // more pixels.
                this.scale(
                    (plane.width / geometry.basisWidth).toFloat(),
                    (plane.height / geometry.basisHeight).toFloat()
                )
                drawFitted(
                    this,
                    artwork,
                    values,
                    geometry.basisWidth,
                    geometry.basisHeight,
                    extraScale = 1.0,
                    offsetX = 0.0,
                    offsetY = 0.0
                )
            }
            // The plane is recycled after projection on success through also, and in the catch on
            // failure.
            project(plane, corners)
        } catch (error: Throwable) {
            plane.recycle()
            throw error
        }.also { plane.recycle() }
    }

    private suspend fun project(input: Bitmap, corners: List<ProjectionPoint>): Bitmap {
        // When the homography's g and h terms are near zero there is no perspective. If the
        // corners also need no antialiasing, Android's Matrix draws the warp directly; otherwise a
        // per-pixel render is used.
        val homography = ProjectionHomography.mappingUnitSquare(corners)
        if (!(abs(homography.g) > 1.0e-8) &&
            !(abs(homography.h) > 1.0e-8) &&
            !ProjectionContinuousPixels.rotationNeedsAA(corners)
        ) {
            // Interleaves the x and y of the four corners, in the same order as the source
            // rectangle's corners below.
            val values = FloatArray(8) { index ->
                if (index % 2 == 0) corners[index / 2].x.toFloat() else corners[index / 2].y.toFloat()
            }
            val matrix = Matrix()
            if (!matrix.setPolyToPoly(
                    floatArrayOf(
                        0f, 0f,
                        input.width.toFloat(), 0f,
                        input.width.toFloat(), input.height.toFloat(),
                        0f, input.height.toFloat()
                    ),
                    0,
                    values,
                    0,
                    4
                )
            ) throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK)
            return blackCanvas().also {
                try {
                    Canvas(it).drawBitmap(input, matrix, paint())
                } catch (error: Throwable) {
                    it.recycle()
                    throw error
                }
            }
        }
        val source = IntArray(input.width * input.height)
        input.getPixels(source, 0, input.width, 0, 0, input.width, input.height)
        val projected = ProjectionContinuousPixels.render(
            source,
            input.width,
            input.height,
            corners
        )
        // The projected pixels are written as 640-wide rows into a fresh 640x480 black frame.
        return blackCanvas().also { it.setPixels(projected, 0, 640, 0, 0, 640, 480) }
    }

    private fun addGuides(
        bitmap: Bitmap,
        values: ProjectionDraftValues,
        selected: Int
    ) {
        val canvas = Canvas(bitmap)
        // Arrow positions come from the web geometry's image points when they exist, otherwise
        // from the legacy correction quad.
        val imagePoints = values.webGeometry?.imagePoints(values.webImageTransform)
        val path = Path().apply {
            val vertices = ProjectionCornerArrowGeometry.vertices
            moveTo(vertices[0].x.toFloat(), vertices[0].y.toFloat())
            vertices.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
            close()
        }
        repeat(4) { index ->
            val placement = imagePoints?.let {
                ProjectionCornerArrowGeometry.placement(it, index, arrowSize = 176.0)
            } ?: ProjectionCornerArrowGeometry.placement(
                values.correction,
                index,
                ProjectionCanvasGeometry.WIDTH,
                ProjectionCanvasGeometry.HEIGHT,
                176.0
            )
            // A corner whose placement scale is zero or less gets no arrow.
            if (placement.scale <= 0.0) return@repeat
            // With placement scale 1, the arrow path is drawn at 176/288 ≈ 0.61 of its own units.
            // The -128 translate centres the path on the placement point before rotation.
            val drawScale = (176 * placement.scale / 288.0).toFloat()
            canvas.save()
            canvas.translate(placement.center.x.toFloat(), placement.center.y.toFloat())
            canvas.rotate((placement.angleRadians * 180 / PI).toFloat())
            canvas.scale(drawScale, drawScale)
            canvas.translate(-128f, -128f)
            val fill = paint().apply {
                // The selected corner is filled red and the others white, each with the same black
                // mitred outline.
                color = if (index == selected) Color.rgb(0xEF, 0x3B, 0x32) else Color.WHITE
                style = Paint.Style.FILL
            }
            canvas.drawPath(path, fill)
            val stroke = paint().apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 8f
                strokeJoin = Paint.Join.MITER
                strokeMiter = 4f
            }
            canvas.drawPath(path, stroke)
            canvas.restore()
        }
    }

    /**
     * Tries at most three encodings, starting at quality 98, and returns the first that fits the
     * byte limit. Each retry lowers quality by at least 0.06. For a first result twice the limit:
     * factor 0.5, sqrt(0.5)·0.98·0.9 ≈ 0.62, so the next try is 62. If that is still 1.25x over:
     * 0.62·0.8·0.82 ≈ 0.41, so the third try is 41. The floors are 0.38 after the first try and
     * 0.28 after later ones.
     */
    internal suspend fun encodedJpeg(encode: (Int) -> ByteArray?): ByteArray {
        var quality = 0.98
        repeat(3) {
            coroutineContext.ensureActive()
            val encoded = encode((quality * 100).roundToInt())
            coroutineContext.ensureActive()
            // A null or empty result means the encoder failed, so retrying at a lower quality is
            // not attempted.
            if (encoded == null || encoded.isEmpty()) throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED)
            if (encoded.size <= ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES) return encoded
            val factor = ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES.toDouble() / encoded.size
            quality = if (it == 0) {
                maxOf(0.38, minOf(quality - 0.06, sqrt(factor) * quality * 0.90))
            } else {
                maxOf(0.28, minOf(quality - 0.06, quality * factor * 0.82))
            }
        }
        // Reached only when all three attempts were still too large.
        throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED)
    }

    suspend fun jpeg(
        artwork: Bitmap?,
        values: ProjectionDraftValues,
        blank: Boolean = false,
        guideCornerIndex: Int? = null,
        cpu: CoroutineDispatcher = Dispatchers.Default
    ): ByteArray = withContext(cpu) {
        // Guides are included in JPEG output. The accepted bytes are passed to
        // ProjectionJpeg.requireDeviceFrame before they are returned.
        val canvas = render(artwork, values, blank, guideCornerIndex, true, cpu)
        try {
            encodedJpeg { quality ->
                val output = ByteArrayOutputStream()
                if (canvas.compress(Bitmap.CompressFormat.JPEG, quality, output)) output.toByteArray() else null
            }.also(ProjectionJpeg::requireDeviceFrame)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProjectionRenderException) {
            throw error
        } catch (error: Exception) {
            throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED, error)
        } catch (error: OutOfMemoryError) {
            throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED, error)
        } finally {
            // The rendered frame is recycled whether encoding succeeds, fails or is cancelled.
            canvas.recycle()
        }
    }

    suspend fun png(
        artwork: Bitmap?,
        values: ProjectionDraftValues,
        blank: Boolean = false,
        guideCornerIndex: Int? = null,
        cpu: CoroutineDispatcher = Dispatchers.Default
    ): ByteArray = withContext(cpu) {
        // PNG output never includes guides. Android ignores the quality argument for PNG, which is
        // lossless.
        val canvas = render(artwork, values, blank, guideCornerIndex, false, cpu)
        try {
            val stream = ByteArrayOutputStream()
            coroutineContext.ensureActive()
            // An empty stream counts as a failure even when compress reports success.
            if (!canvas.compress(Bitmap.CompressFormat.PNG, 100, stream) ||
                stream.size() == 0
            ) throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED)
            coroutineContext.ensureActive()
            stream.toByteArray()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProjectionRenderException) {
            throw error
        } catch (error: Exception) {
            throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED, error)
        } catch (error: OutOfMemoryError) {
            throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED, error)
        } finally {
            canvas.recycle()
        }
    }
}
