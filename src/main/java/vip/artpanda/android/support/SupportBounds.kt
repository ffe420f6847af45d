/*
 * Keeps points inside a rectangle whose left and top edges sit at 12 and whose right and bottom
 * edges are given. It converts between absolute positions and 0..1 ratios: forSize derives the
 * edges from a size, resolve turns ratios into positions, and normalize turns positions back into
 * ratios, both passing through clamp.
 */
package vip.artpanda.android.support

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

data class SupportBounds(
    val right: Float,
    val bottom: Float,
) {
    /**
     * coerceIn throws if right or bottom is below 12, so only forSize guarantees valid bounds.
     */
    fun clamp(point: SupportPoint): SupportPoint = SupportPoint(
        x = point.x.coerceIn(12f, right),
        y = point.y.coerceIn(12f, bottom),
    )

    // Maps ratios in [0, 1] into the bounds; non-finite or negative ratios fall back to a default corner position.
    fun resolve(x: Float, y: Float): SupportPoint {
        // With right = 100, x = 0.5 gives 0.5 * 88 + 12 = 56.
        val resolvedX = if (x.isFinite() && x >= 0f) x.coerceAtMost(1f) * (right - 12f) + 12f else right - 4f
        val resolvedY = if (y.isFinite() && y >= 0f) y.coerceAtMost(1f) * (bottom - 12f) + 12f else bottom - 84f
        return clamp(SupportPoint(resolvedX, resolvedY))
    }

    /**
     * The coerceAtLeast(1f) keeps a zero-width span (right = 12) from dividing by zero, which
     * yields 0.
     */
    fun normalize(point: SupportPoint): SupportPoint {
        val clamped = clamp(point)
        return SupportPoint(
            x = (clamped.x - 12f) / (right - 12f).coerceAtLeast(1f),
            y = (clamped.y - 12f) / (bottom - 12f).coerceAtLeast(1f),
        )
    }

    companion object {
        /**
         * For example, width 200 gives right = 128, and any width under 84 gives 12.
         */
        fun forSize(width: Float, height: Float): SupportBounds = SupportBounds(
            right = (width - 72f).coerceAtLeast(12f),
            bottom = (height - 72f).coerceAtLeast(12f),
        )
    }
}
