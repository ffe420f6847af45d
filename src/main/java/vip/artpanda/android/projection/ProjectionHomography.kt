/*
 * Holds a 2D projective transform whose bottom-right term is fixed at 1, and builds one that sends
 * the unit square onto a four-point quad so normalized coordinates can be placed in a warped
 * projection area.
 */
package vip.artpanda.android.projection

import kotlin.math.abs

data class ProjectionHomography(
    val a: Double,
    val b: Double,
    val c: Double,
    val d: Double,
    val e: Double,
    val f: Double,
    val g: Double,
    val h: Double,
) {
    fun map(point: ProjectionPoint): ProjectionPoint {
        // The perspective divisor; with g and h both zero it is 1 and the mapping is purely
        // affine.
        val w = g * point.x + h * point.y + 1.0
        return ProjectionPoint(
            (a * point.x + b * point.y + c) / w,
            (d * point.x + e * point.y + f) / w,
        )
    }

    companion object {
        // Takes the unit square corners (0,0), (1,0), (1,1), (0,1) to p[0], p[1], p[2], p[3].
        fun mappingUnitSquare(p: List<ProjectionPoint>): ProjectionHomography {
            // Any list size other than four throws IllegalArgumentException.
            require(p.size == 4)
            val destination = p
            val dx1 = destination[1].x - destination[2].x
            val dx2 = destination[3].x - destination[2].x
            val dy1 = destination[1].y - destination[2].y
            val dy2 = destination[3].y - destination[2].y
            val sx = destination[0].x - destination[1].x + destination[2].x - destination[3].x
            val sy = destination[0].y - destination[1].y + destination[2].y - destination[3].y
            val denominator = dx1 * dy2 - dx2 * dy1
            // A parallelogram has zero corner sums, e.g. (0,0),(2,0),(2,1),(0,1) gives sx=sy=0, so
            // g=h=0, a=2, e=1, and (1,1) maps to (2,1).
            val affine = abs(sx) + abs(sy) < 1e-12
            val g = if (affine) 0.0 else (sx * dy2 - dx2 * sy) / denominator
            val h = if (affine) 0.0 else (dx1 * sy - sx * dy1) / denominator
            return ProjectionHomography(
                a = destination[1].x - destination[0].x + g * destination[1].x,
                b = destination[3].x - destination[0].x + h * destination[3].x,
                c = destination[0].x,
                d = destination[1].y - destination[0].y + g * destination[1].y,
                e = destination[3].y - destination[0].y + h * destination[3].y,
                f = destination[0].y,
                g = g,
                h = h,
            )
        }
    }
}
