/*
 * Converts a validated RGBA byte buffer into a new buffer for a chosen artwork effect. The effect
 * is one of three things: a plain copy, a grayscale conversion, or a line-art drawing. `apply` is
 * the coroutine entry point; it hands `calculate` a callback that throws once the caller's job is
 * cancelled. The heavy loops call that callback at fixed strides, so a long line-art run can stop
 * early. The line-art path works in stages, each feeding the next: luminance, edge-preserving
 * smoothing, gradients, non-maximum suppression, then hysteresis. The result is dark strokes on an
 * opaque white background.
 */
package vip.artpanda.android.projection

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

internal object ProjectionArtworkEffectPixels {
    const val MAXIMUM_DIMENSION = 1_280
    /**
     * 1280 by 1280 would be 1,638,400 pixels, so this cap also limits square images near the
     * maximum dimension.
     */
    const val MAXIMUM_PIXEL_COUNT = 1_260_000
    const val MAXIMUM_JPEG_BYTES = 160 * 1_024

    suspend fun apply(
        effect: ProjectionArtworkEffect,
        pixels: ByteArray,
        width: Int,
        height: Int
    ): ByteArray {
        // The context is read while still suspending, so the plain lambda below can call
        // ensureActive without being a suspend function.
        val context = coroutineContext
        return calculate(effect, pixels, width, height) { context.ensureActive() }
    }

    /**
     * Takes the cancellation check as a parameter, so it can run outside a coroutine; the buffer
     * must hold four bytes per pixel, in red, green, blue, alpha order.
     */
    internal fun calculate(
        effect: ProjectionArtworkEffect,
        pixels: ByteArray,
        width: Int,
        height: Int,
        checkCancellation: () -> Unit
    ): ByteArray {
        // Any size mismatch or oversize image is rejected before any buffer is allocated or
        // indexed.
        if (width <= 0 || height <= 0 || width > MAXIMUM_DIMENSION ||
            height > MAXIMUM_DIMENSION || width * height > MAXIMUM_PIXEL_COUNT ||
            pixels.size != width * height * 4
        ) {
            throw ProjectionArtworkEffectException()
        }
        checkCancellation()
        // The input array is never returned itself; every path writes into a copy.
        if (effect == ProjectionArtworkEffect.ORIGINAL) return pixels.copyOf()
        if (effect.isEnabled(ProjectionArtworkEffect.LINE_ART)) {
            return lineArt(pixels, width, height, checkCancellation)
        }
        // Starting from a copy keeps each pixel's alpha byte unchanged; only the three colour
        // bytes are replaced.
        val output = pixels.copyOf()
        for (index in 0 until width * height) {
            // The check runs once every 16384 pixels, when the low fourteen bits of the index are
            // zero, keeping its cost small.
            if (index and 0x3fff == 0) checkCancellation()
            val offset = index * 4
            // The integer weights add up to 256, so the shift divides by 256. White (255,255,255)
            // stays 255, and pure red gives 255*77>>8 = 76.
            val value = ((
                pixels[offset].unsigned() * 77 +
                    pixels[offset + 1].unsigned() * 150 +
                    pixels[offset + 2].unsigned() * 29
            ) shr 8).toByte()
            output[offset] = value
            output[offset + 1] = value
            output[offset + 2] = value
        }
        return output
    }

    private fun Byte.unsigned(): Int = toInt() and 0xff

    /**
     * Results from 128 to 255 become negative bytes but keep the right bit pattern; unsigned()
     * reads them back as 0 to 255.
     */
    private fun Double.clampedByte(): Byte =
        round(coerceIn(0.0, 255.0)).toInt().toByte()

    private fun lineArt(
        rgba: ByteArray,
        width: Int,
        height: Int,
        checkCancellation: () -> Unit
    ): ByteArray {
        val count = width * height
        val luma = FloatArray(count)
        var bright = 0
        var dark = 0
        var medium = 0
        var colorful = 0
        for (index in 0 until count) {
            if (index and 0x3fff == 0) checkCancellation()
            val offset = index * 4
            // Each pixel is composited over white before measuring, so fully transparent pixels
            // count as bright white rather than black.
            val alpha = rgba[offset + 3].unsigned() / 255.0
            val red = rgba[offset].unsigned() * alpha + 255.0 * (1 - alpha)
            val green = rgba[offset + 1].unsigned() * alpha + 255.0 * (1 - alpha)
            val blue = rgba[offset + 2].unsigned() * alpha + 255.0 * (1 - alpha)
            // These are the Rec. 709 luma coefficients applied to the composited colour.
            val value = 0.2126 * red + 0.7152 * green + 0.0722 * blue
            luma[index] = value.toFloat()
            // A value of exactly 100 or 240 counts as medium only; the three brightness buckets
            // never overlap.
            if (value > 240) bright++
            if (value < 100) dark++
            if (value in 100.0..240.0) medium++
            if (maxOf(red, green, blue) - minOf(red, green, blue) > 24) colorful++
        }
        val output = rgba.copyOf()
        val brightRatio = bright.toDouble() / count
        val darkRatio = dark.toDouble() / count
        val mediumRatio = medium.toDouble() / count
        val colorRatio = colorful.toDouble() / count
        // Mostly white, clean drawings only get their levels adjusted.
        if (brightRatio > 0.72 && darkRatio < 0.22 && mediumRatio < 0.07 && colorRatio < 0.02) {
            for (index in 0 until count) {
                if (index and 0x3fff == 0) checkCancellation()
                val value = luma[index].toDouble()
                // Levels are stretched, for example 100 becomes (92*1.05) = 96.6, rounded to 97;
                // anything at or above 250 becomes pure white.
                val gray = if (value >= 250) 255.toByte() else (((value - 8) * 1.05).clampedByte())
                val offset = index * 4
                output[offset] = gray
                output[offset + 1] = gray
                output[offset + 2] = gray
                output[offset + 3] = 255.toByte()
            }
            return output
        }
        // These binomial weights sum to 64 and approximate a Gaussian over seven taps.
        val kernel = doubleArrayOf(1.0, 6.0, 15.0, 20.0, 15.0, 6.0, 1.0)
        // Weights for a tone difference d are exp(-d*d/2048), a Gaussian with sigma 32. A
        // difference of 32 keeps weight 0.61, while 64 drops to 0.135, so strong edges barely
        // blur.
        val range = FloatArray(256) { exp(-(it * it).toDouble() / 2048.0).toFloat() }
        val transition = FloatArray(count)
        val smooth = FloatArray(count)
        val magnitudes = FloatArray(count)
        val gradientX = FloatArray(count)
        val gradientY = FloatArray(count)
        // -1 is the luminance pass; 0..2 are the single colour channels.
        val channels = if (colorRatio > 0.025) intArrayOf(-1, 0, 1, 2) else intArrayOf(-1)
        for (channel in channels) {
            // Colour passes reuse the luma array as their input buffer, replacing it with one
            // composited channel; the luminance pass therefore has to run first.
            if (channel >= 0) {
                for (index in 0 until count) {
                    if (index and 0x3fff == 0) checkCancellation()
                    val offset = index * 4
                    val alpha = rgba[offset + 3].unsigned() / 255.0
                    luma[index] = (
                        rgba[offset + channel].unsigned() * alpha +
                            255.0 * (1 - alpha)
                        ).toFloat()
                }
            }
            // Separable bilateral smoothing: horizontal pass, then vertical pass.
            for (y in 0 until height) {
                if (y and 0x0f == 0) checkCancellation()
                for (x in 0 until width) {
                    val index = y * width + x
                    val center = luma[index].toDouble()
                    var total = 0.0
                    var weightTotal = 0.0
                    for (kx in -3..3) {
                        // Out-of-range columns are clamped, so border pixels are repeated instead
                        // of reading outside the row.
                        val sample = luma[y * width + (x + kx).coerceIn(0, width - 1)].toDouble()
                        val spatial = kernel[kx + 3]
                        val tone = range[abs(sample - center).roundToInt().coerceAtMost(255)]
                        val weight = spatial * tone
                        total += sample * weight
                        weightTotal += weight
                    }
                    // The centre sample always has tone weight 1 and spatial weight 20, so
                    // weightTotal is never zero.
                    transition[index] = (total / weightTotal).toFloat()
                }
            }
            for (y in 0 until height) {
                if (y and 0x0f == 0) checkCancellation()
                for (x in 0 until width) {
                    val index = y * width + x
                    val center = transition[index].toDouble()
                    var total = 0.0
                    var weightTotal = 0.0
                    for (ky in -3..3) {
                        val sample = transition[
                            (y + ky).coerceIn(0, height - 1) * width + x
                        ].toDouble()
                        val spatial = kernel[ky + 3]
                        val tone = range[abs(sample - center).roundToInt().coerceAtMost(255)]
                        val weight = spatial * tone
                        total += sample * weight
                        weightTotal += weight
                    }
                    smooth[index] = (total / weightTotal).toFloat()
                }
            }
            // With no interior pixels there are no gradients. Magnitudes stay zero, and the final
            // image comes out entirely white.
            if (width <= 2 || height <= 2) continue
            // Sobel gradients; the strongest response over all passes is kept.
            for (y in 1 until height - 1) {
                if (y and 0x0f == 0) checkCancellation()
                for (x in 1 until width - 1) {
                    val index = y * width + x
                    // The horizontal response is the right column minus the left column, weighted
                    // 1, 2, 1; the vertical response is the bottom row minus the top row.
                    val x00 = -smooth[index - width - 1].toDouble()
                    val x10 = smooth[index - width + 1].toDouble()
                    val x20 = -2.0 * smooth[index - 1].toDouble()
                    val x21 = 2.0 * smooth[index + 1].toDouble()
                    val x30 = -smooth[index + width - 1].toDouble()
                    val x31 = smooth[index + width + 1].toDouble()
                    val horizontal = x00 + x10 + x20 + x21 + x30 + x31
                    val y00 = -smooth[index - width - 1].toDouble()
                    val y01 = -2.0 * smooth[index - width].toDouble()
                    val y02 = -smooth[index - width + 1].toDouble()
                    val y10 = smooth[index + width - 1].toDouble()
                    val y11 = 2.0 * smooth[index + width].toDouble()
                    val y12 = smooth[index + width + 1].toDouble()
                    val vertical = y00 + y01 + y02 + y10 + y11 + y12
                    // A full 0-to-255 step gives a raw response of 1020. The luminance pass scales
                    // that to 255, and a single colour channel to 178.5, so colour edges count for
                    // less.
                    val scale = if (channel < 0) 0.25 else 0.175
                    val magnitude = hypot(horizontal, vertical) * scale
                    // Per pixel, the direction from whichever pass responded most strongly is kept
                    // alongside its magnitude.
                    if (magnitude > magnitudes[index]) {
                        magnitudes[index] = magnitude.toFloat()
                        gradientX[index] = horizontal.toFloat()
                        gradientY[index] = vertical.toFloat()
                    }
                }
            }
        }
        val histogram = IntArray(256)
        var detected = 0
        // Only magnitudes above 3 enter the histogram; weaker responses are treated as noise when
        // picking thresholds.
        for (index in magnitudes.indices) {
            if (magnitudes[index] > 3f) {
                histogram[magnitudes[index].roundToInt().coerceAtMost(255)]++
                detected++
            }
        }
        var accumulated = 0
        var percentile = 10
        // This finds the lowest level at or below which 86% of the detected magnitudes lie. With
        // nothing detected it stops at level 0.
        for (level in histogram.indices) {
            accumulated += histogram[level]
            if (accumulated >= detected * 0.86) {
                percentile = level
                break
            }
        }
        // The high threshold is 0.68 of that level, kept between 6 and 42. For a percentile of 40,
        // high is 27.2 and low is 12.24; at 80 or more, high caps at 42.
        val high = maxOf(6.0, minOf(42.0, percentile * 0.68))
        val low = high * 0.45
        // Non-maximum suppression along the gradient direction.
        val thin = FloatArray(count)
        if (width > 2 && height > 2) {
            for (y in 1 until height - 1) {
                if (y and 0x0f == 0) checkCancellation()
                for (x in 1 until width - 1) {
                    val index = y * width + x
                    val magnitude = magnitudes[index].toDouble()
                    if (magnitude < low) continue
                    // Inside this block, x and y hold the absolute gradient components and no
                    // longer hold coordinates.
                    val x = abs(gradientX[index]).toDouble()
                    val y = abs(gradientY[index]).toDouble()
                    val normalX = if (gradientX[index] >= 0) 1 else -1
                    val normalY = if (gradientY[index] >= 0) width else -width
                    // Index steps are one column for x and one row (width) for y. primary moves
                    // along the dominant gradient axis, and diagonal moves along both axes at
                    // once.
                    val primary = if (x >= y) normalX else normalY
                    val diagonal = normalX + normalY
                    // The two neighbours are blended by the minor-to-major ratio. For gradient
                    // (10, 5), mix is 0.5, so each side compares against half the horizontal and
                    // half the diagonal neighbour.
                    val mix = if (x >= y) y / maxOf(x, 1e-30) else x / maxOf(y, 1e-30)
                    val first = magnitudes[index - primary] * (1 - mix) +
                        magnitudes[index - diagonal] * mix
                    val second = magnitudes[index + primary] * (1 - mix) +
                        magnitudes[index + diagonal] * mix
                    // The test is strict on one side only, so a flat ridge two pixels wide keeps
                    // one of them instead of losing both.
                    if (magnitude >= first && magnitude > second) thin[index] = magnitude.toFloat()
                }
            }
        }
        // Hysteresis: keep connected edges that reach the high threshold and are long enough.
        val visited = BooleanArray(count)
        val ink = ByteArray(count)
        val queue = IntArray(count)
        // For a 1280-pixel side the minimum is 1280/110 = 11.6, rounded to 12; sides under 605
        // pixels use the floor of 5.
        val minimumLength = maxOf(5, (max(width, height).toDouble() / 110).roundToInt())
        if (width > 2 && height > 2) {
            for (y in 1 until height - 1) {
                if (y and 0x0f == 0) checkCancellation()
                for (x in 1 until width - 1) {
                    val start = y * width + x
                    // Each unvisited interior pixel at or above the low threshold starts a
                    // breadth-first search of its 8-connected component.
                    if (visited[start] || thin[start] < low) continue
                    var head = 0
                    var tail = 1
                    var strong = false
                    queue[0] = start
                    // Pixels are marked visited when queued, so each enters the queue at most
                    // once; that bound is why a queue of size count is enough.
                    visited[start] = true
                    while (head < tail) {
                        if (head and 0x0fff == 0) checkCancellation()
                        val index = queue[head]
                        val px = index % width
                        val py = index / width
                        head++
                        if (thin[index] >= high) strong = true
                        for (ny in -1..1) {
                            for (nx in -1..1) {
                                if (nx == 0 && ny == 0) continue
                                // Neighbours on the outer border are skipped; their thin value is
                                // always zero anyway.
                                if (px + nx < 1 || px + nx >= width - 1 || py + ny < 1 ||
                                    py + ny >= height - 1
                                ) continue
                                val neighbor = index + ny * width + nx
                                if (!visited[neighbor] && thin[neighbor] >= low) {
                                    visited[neighbor] = true
                                    queue[tail++] = neighbor
                                }
                            }
                        }
                    }
                    // A component becomes ink only if at least one pixel reached the high
                    // threshold and it holds at least minimumLength pixels; tail equals the
                    // component size.
                    if (strong && tail >= minimumLength) {
                        for (pixel in 0 until tail) ink[queue[pixel]] = 255.toByte()
                    }
                }
            }
        }
        for (y in 0 until height) {
            if (y and 0x0f == 0) checkCancellation()
            for (x in 0 until width) {
                val index = y * width + x
                val offset = index * 4
                // Ink pixels give 255, so gray 0. Pixels next to ink, sideways or vertically, take
                // a quarter of it, 63.75, giving gray 191. Everything else stays white.
                val value = listOf(
                    ink[index].unsigned().toDouble(),
                    if (x > 0) ink[index - 1].unsigned() * 0.25 else 0.0,
                    if (x + 1 < width) ink[index + 1].unsigned() * 0.25 else 0.0,
                    if (y > 0) ink[index - width].unsigned() * 0.25 else 0.0,
                    if (y + 1 < height) ink[index + width].unsigned() * 0.25 else 0.0
                ).max()
                val gray = (255 - value).clampedByte()
                output[offset] = gray
                output[offset + 1] = gray
                output[offset + 2] = gray
                output[offset + 3] = 255.toByte()
            }
        }
        return output
    }
}
