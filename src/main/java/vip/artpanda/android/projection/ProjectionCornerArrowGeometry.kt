/*
 * Places an arrow at one corner of a four-point quad so that it lies inside a polygon. The public
 * overloads check their input, turn the points into display coordinates, and return a zero
 * placement on any bad value. The private placement points the arrow along the inward bisector of
 * the corner and starts from a capped scale. findFittedScale then checks, for one candidate scale,
 * how far along the bisector the arrow must move to clear every polygon edge. When the capped
 * scale fails, a bisection finds the largest scale that fits, and the result becomes the tip and
 * center of the Placement.
 */
package vip.artpanda.android.projection

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object ProjectionCornerArrowGeometry {
    val vertices = listOf(
        ProjectionPoint(128.0, 7.0),
        ProjectionPoint(200.0, 249.0),
        ProjectionPoint(128.0, 194.0),
        ProjectionPoint(56.0, 249.0)
    )

    /**
     * Zero scale at the origin, returned for every rejected input.
     */
    private val Hidden = Placement(ProjectionPoint(0.0, 0.0), 0.0, 0.0, ProjectionPoint(0.0, 0.0))

    // Arrow outline with each vertex moved along its miter by the stroke width.
    val strokeVertices = vertices.indices.map { index ->
        val apex = vertices[index]
        // (index + 3) % 4 is index − 1 with wraparound, so vertex 0 pairs with vertex 3.
        val previous = vertices[(index + 3) % vertices.size]
        val next = vertices[(index + 1) % vertices.size]
        val ingoing = unit(apex.x - previous.x, apex.y - previous.y)
        val outgoing = unit(next.x - apex.x, next.y - apex.y)
        // This is 1 plus the cosine of the turn angle, so sharp turns give a small value and push
        // the vertex farther out.
        val denominator = 1 + ingoing.x * outgoing.x + ingoing.y * outgoing.y
        ProjectionPoint(
            apex.x + 4 * (ingoing.y + outgoing.y) / denominator,
            apex.y - 4 * (ingoing.x + outgoing.x) / denominator
        )
    }

    data class Placement(
        val center: ProjectionPoint,
        val angleRadians: Double,
        val scale: Double,
        val tip: ProjectionPoint
    )

    /**
     * Quad points are normalized: with width 1000 and height 800, (0.5, 0.25) becomes (500, 200).
     */
    fun placement(
        quad: ProjectionQuad,
        index: Int,
        width: Double,
        height: Double,
        arrowSize: Double = 88.0
    ): Placement {
        if (
            index !in quad.points.indices ||
            !width.isFinite() ||
            !height.isFinite() ||
            width <= 0 ||
            height <= 0 ||
            !arrowSize.isFinite() ||
            arrowSize <= 0
        ) {
            return Hidden
        }

        val imagePoints = quad.points.map { point ->
            ProjectionPoint(point.x * width, point.y * height)
        }
        /**
         * Passes the same list as both corners and containment polygon, with no visible-polygon
         * step and no display scaling; the two-list argument shape resolves to the private
         * overload.
         */
        return placement(imagePoints, imagePoints, index, arrowSize)
    }

    fun placement(
        imagePoints: List<ProjectionPoint>,
        index: Int,
        displayScale: Double = 1.0,
        arrowSize: Double = 88.0
    ): Placement {
        if (
            imagePoints.size != 4 ||
            !displayScale.isFinite() ||
            displayScale <= 0 ||
            !arrowSize.isFinite() ||
            arrowSize <= 0
        ) {
            return Hidden
        }
        // Non-finite coordinates are rejected before they reach the geometry helpers.
        if (imagePoints.any { !it.x.isFinite() || !it.y.isFinite() }) {
            return Hidden
        }

        val visiblePolygon = ProjectionWebGeometry.visiblePolygon(imagePoints)
        // Anchors and polygon are both multiplied by displayScale, so the fit and its margin are
        // measured in display units.
        val anchorPoints = ProjectionWebGeometry.visibleAnchors(imagePoints, visiblePolygon).map { point ->
            ProjectionPoint(point.x * displayScale, point.y * displayScale)
        }
        val displayPolygon = visiblePolygon.map { point ->
            ProjectionPoint(point.x * displayScale, point.y * displayScale)
        }
        return placement(anchorPoints, displayPolygon, index, arrowSize)
    }

    /**
     * Needs exactly four corners and a polygon of at least three points, otherwise it returns
     * Hidden.
     */
    private fun placement(
        corners: List<ProjectionPoint>,
        visiblePolygon: List<ProjectionPoint>,
        cornerIndex: Int,
        size: Double
    ): Placement {
        if (
            corners.size != 4 ||
            cornerIndex !in corners.indices ||
            visiblePolygon.size < 3
        ) {
            return Hidden
        }

        val apex = corners[cornerIndex]
        val previous = corners[(cornerIndex + 3) % corners.size]
        val next = corners[(cornerIndex + 1) % corners.size]
        val previousDirection = unit(previous.x - apex.x, previous.y - apex.y)
        val nextDirection = unit(next.x - apex.x, next.y - apex.y)
        // Both directions point from the apex to its neighbors, so their sum points into the
        // corner; for a straight 180° corner the sum is zero and unit yields (0, 0).
        val bisector = unit(previousDirection.x + nextDirection.x, previousDirection.y + nextDirection.y)
        // The extra quarter turn maps the arrow's +y axis onto the bisector, so the body trails
        // into the quad with the tip nearest the apex.
        val rotation = atan2(-bisector.y, -bisector.x) + PI / 2
        val cosine = cos(rotation)
        val sine = sin(rotation)
        val opposite = corners.indices
            .filter { it != cornerIndex }
            .map { index -> ProjectionPoint(corners[index].x - apex.x, corners[index].y - apex.y) }
        // Scale is capped at 1 and at 40% of the distance to the nearest other corner.
        val maximumDisplayedBeam = opposite.fold(1.0) { current, point ->
            min(current, hypot(point.x, point.y) * 0.4 / size)
        }

        var fittedScale = findFittedScale(
            visiblePolygon,
            apex,
            bisector,
            size,
            cosine,
            sine,
            maximumDisplayedBeam
        )
        var scale = maximumDisplayedBeam
        if (fittedScale == null) {
            // Binary search for the largest scale that still fits.
            scale = 0.0
            // If even scale 0 fails, fittedScale stays null and the tip ends at the apex.
            fittedScale = findFittedScale(
                visiblePolygon,
                apex,
                bisector,
                size,
                cosine,
                sine,
                scale
            )
            var upper = maximumDisplayedBeam
            // Each pass halves the interval, leaving a gap of cap / 2^18; scale always holds the
            // last midpoint that fitted.
            repeat(18) {
                val middle = (scale + upper) / 2
                val candidate = findFittedScale(
                    visiblePolygon,
                    apex,
                    bisector,
                    size,
                    cosine,
                    sine,
                    middle
                )
                if (candidate != null) {
                    fittedScale = candidate
                    scale = middle
                } else {
                    upper = middle
                }
            }
        }

        val tipDistance = fittedScale ?: 0.0
        // The center lies beyond the tip along the bisector; with size 88 and scale 0.5 that is
        // 121 × 44 / 288 ≈ 18.49.
        val centerDistance = tipDistance + (121 * size * scale / 288)
        return Placement(
            center = ProjectionPoint(
                apex.x + bisector.x * centerDistance,
                apex.y + bisector.y * centerDistance
            ),
            angleRadians = rotation,
            scale = scale,
            tip = ProjectionPoint(
                apex.x + bisector.x * tipDistance,
                apex.y + bisector.y * tipDistance
            )
        )
    }

    // Smallest inset along the bisector that keeps the arrow inside the polygon with the margin, or null if none.
    private fun findFittedScale(
        visiblePolygon: List<ProjectionPoint>,
        apex: ProjectionPoint,
        bisector: ProjectionPoint,
        size: Double,
        cosine: Double,
        sine: Double,
        candidateScale: Double
    ): Double? {
        // Maps view-box units to display units; the required margin is 1 at the default size of
        // 88.
        val arrowScale = size * candidateScale / VIEW_BOX_SIZE
        val requiredMargin = size / SIZE
        // Uses the stroked outline so the outer stroke edge must fit, and translates by (128, 7)
        // so that vertex 0 sits at the apex before rotation.
        val transformedStroke = strokeVertices.map { point ->
            ProjectionPoint(
                ((point.x - 128) * cosine - (point.y - 7) * sine) * arrowScale,
                ((point.x - 128) * sine + (point.y - 7) * cosine) * arrowScale
            )
        }
        var minimumParameter = 0.0
        var maximumParameter = Double.POSITIVE_INFINITY

        visiblePolygon.indices.forEach { index ->
            val start = visiblePolygon[index]
            val end = visiblePolygon[(index + 1) % visiblePolygon.size]
            val edge = unit(end.x - start.x, end.y - start.y)
            val outward = ProjectionPoint(-edge.y, edge.x)
            // The stroke point with the lowest projection onto this edge's normal is the one that
            // limits the fit.
            val initialSignedDistance = transformedStroke.minOf { point ->
                outward.x * point.x + outward.y * point.y
            }
            val tipSignedDistance = outward.x * (apex.x - start.x) +
                outward.y * (apex.y - start.y)
            val signedDistance = initialSignedDistance + tipSignedDistance
            // Moving the tip a distance t along the bisector adds rate × t, so each edge gives the
            // bound signedDistance + rate × t ≥ requiredMargin: a lower bound when rate > 0, an
            // upper bound when rate < 0.
            val rate = outward.x * bisector.x + outward.y * bisector.y
            when {
                rate > 1.0E-10 -> minimumParameter = max(minimumParameter, (requiredMargin - signedDistance) / rate)
                rate < -1.0E-10 -> maximumParameter = min(maximumParameter, (requiredMargin - signedDistance) / rate)
                // For an edge parallel to the bisector, moving cannot help, so a shortfall rejects
                // this scale outright.
                signedDistance < requiredMargin - 1.0E-8 -> return null
            }
        }

        return if (minimumParameter <= maximumParameter + 1.0E-8) {
            max(0.0, minimumParameter)
        } else {
            null
        }
    }

    private fun unit(x: Double, y: Double): ProjectionPoint {
        val length = hypot(x, y)
        // Returns a zero vector instead of dividing by a near-zero length; a zero-length polygon
        // edge then has rate 0 and distance 0, which fails the margin.
        return if (length > 1.0E-10) ProjectionPoint(x / length, y / length) else ProjectionPoint(0.0, 0.0)
    }

    const val VIEW_BOX_SIZE = 288.0

    const val SIZE = 88.0
}
