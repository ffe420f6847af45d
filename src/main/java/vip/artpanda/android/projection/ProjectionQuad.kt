/*
 * Holds an immutable four-corner quad inside the unit square and derives its homography from it.
 * Instances come only from identity or create, which validates corners; movingCorner builds an
 * edited copy through create and keeps the current quad if that fails, so every instance passes
 * the checks.
 */
package vip.artpanda.android.projection

import java.util.Collections
import kotlinx.serialization.Serializable

@Serializable(with = ProjectionQuadSerializer::class)
class ProjectionQuad private constructor(points: List<ProjectionPoint>) {
    /**
     * Copying before wrapping keeps later changes to the caller's list from altering the corners.
     */
    val points: List<ProjectionPoint> = Collections.unmodifiableList(points.toList())

    /**
     * Recomputed on every read; nothing is cached.
     */
    val homography: ProjectionHomography
        get() = ProjectionHomography.mappingUnitSquare(points)

    fun movingCorner(index: Int, point: ProjectionPoint): ProjectionQuad =
        if (index !in points.indices || !point.x.isFinite() || !point.y.isFinite()) {
            this
        } else {
            val next = points.toMutableList()
            // A corner dragged to (1.4, -0.2) is clamped to (1.0, 0.0); if that breaks convexity,
            // create returns null and the quad stays unchanged.
            next[index] = ProjectionPoint(point.x.coerceIn(0.0, 1.0), point.y.coerceIn(0.0, 1.0))
            create(next) ?: this
        }

    override fun equals(other: Any?): Boolean =
        other is ProjectionQuad && points == other.points

    override fun hashCode(): Int = points.hashCode()

    companion object {
        val identity = ProjectionQuad(
            listOf(
                ProjectionPoint(0.0, 0.0),
                ProjectionPoint(1.0, 0.0),
                ProjectionPoint(1.0, 1.0),
                ProjectionPoint(0.0, 1.0),
            ),
        )

        // Accepts only four finite corners inside the unit square that form a strictly convex,
        // positively oriented quad with a minimum area; otherwise returns null.
        fun create(points: List<ProjectionPoint>): ProjectionQuad? {
            if (points.size != 4 || !points.all { it.x.isFinite() && it.y.isFinite() && it.x in 0.0..1.0 && it.y in 0.0..1.0 }) return null
            var signedArea = 0.0
            for (index in points.indices) {
                val previous = points[index]
                val current = points[(index + 1) % 4]
                val next = points[(index + 2) % 4]
                // Cross product of consecutive edges: for identity at corner (1,0) it is 1·1 − 0·0
                // = 1; values at or below 1e-4 reject flat, reflex or clockwise turns.
                val turn = (current.x - previous.x) * (next.y - current.y) -
                    (current.y - previous.y) * (next.x - current.x)
                if (turn <= 1e-4) return null
                signedArea += previous.x * current.y - current.x * previous.y
            }
            // Shoelace area: identity gives 1, and a 0.2 by 0.2 square just meets the 0.04
            // minimum.
            return if (signedArea / 2.0 >= 0.04) ProjectionQuad(points) else null
        }
    }
}
