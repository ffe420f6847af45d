/*
 * Holds a four-corner frame on the 640 * 480 canvas together with a content basis size and an
 * image aspect ratio, and computes where a rotated and mirrored image lands on that canvas.
 * sourcePoints fits the image into the basis in unit-square coordinates, and imagePoints carries
 * those corners through the homography built from the frame. Every edit (moving, scaling, dragging
 * one corner, rebasing, migrating legacy values) works the same way: it builds a new frame,
 * optionally clamps it with movement, and validates it through create and isValid. When the result
 * is rejected, the edit returns the current instance. Instances are immutable, so each edit yields
 * a new geometry.
 */
package vip.artpanda.android.projection

import java.util.Collections
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.Serializable

/**
 * Canonical content-fitting geometry used by the web projection canvas.
 */
@Serializable(with = ProjectionWebGeometrySerializer::class)
class ProjectionWebGeometry private constructor(
    frame: List<ProjectionPoint>,
    val basisWidth: Double,
    val basisHeight: Double,
    val imageAspectRatio: Double,
) {
    /**
     * Copies the incoming list and wraps it read-only, so later changes to the caller's list
     * cannot alter the frame.
     */
    val frame: List<ProjectionPoint> = Collections.unmodifiableList(frame.toList())

    /**
     * Rotation is read in degrees by sourcePoints, and aspectRatio scales the x extent of the unit
     * image, so it acts as width over height.
     */
    data class ImageTransform(
        val aspectRatio: Double,
        val rotation: Double,
        val mirrorX: Boolean,
        val mirrorY: Boolean,
    )

    /**
     * Keeps the frame and basis and only swaps the ratio; a non-finite or non-positive ratio makes
     * create return null, so the unchanged instance comes back.
     */
    fun updatingImageAspectRatio(aspectRatio: Double): ProjectionWebGeometry =
        create(frame, basisWidth, basisHeight, aspectRatio) ?: this

    /**
     * Discards the frame and basis but keeps the stored image aspect ratio.
     */
    fun reset(): ProjectionWebGeometry = initial(imageAspectRatio)

    /**
     * Rebuilds the frame under the default basis so that the image keeps its current on-canvas
     * corners.
     */
    fun rebasedToDefault(image: ImageTransform): ProjectionWebGeometry {
        if (abs(basisWidth - DEFAULT_BASIS_WIDTH) <= 1e-9 &&
            abs(basisHeight - DEFAULT_BASIS_HEIGHT) <= 1e-9) {
            return this
        }

        // The placement is taken under the default basis, because initial always uses it; corners
        // 0, 1 and 3 then span an affine coordinate system.
        val currentPlacement = initial(image.aspectRatio).sourcePoints(image)
        val origin = currentPlacement[0]
        val xAxis = ProjectionPoint(
            currentPlacement[1].x - origin.x,
            currentPlacement[1].y - origin.y,
        )
        val yAxis = ProjectionPoint(
            currentPlacement[3].x - origin.x,
            currentPlacement[3].y - origin.y,
        )
        // A near-zero determinant means the placement has collapsed to a line, so no inverse
        // exists and the geometry is left as it is.
        val determinant = xAxis.x * yAxis.y - xAxis.y * yAxis.x
        if (abs(determinant) <= 1e-9) return this

        val currentHomography = ProjectionHomography.mappingUnitSquare(imagePoints(image))
        // Each logical point is expressed in placement coordinates by Cramer's rule, where corner
        // 0 is (0,0), corner 1 is (1,0) and corner 3 is (0,1). It is then sent through the
        // homography of the current image corners, which yields the new frame corner.
        val migratedFrame = ProjectionQuad.identity.points.map { logical ->
            val offsetX = logical.x - origin.x
            val offsetY = logical.y - origin.y
            val currentNormalized = ProjectionPoint(
                (yAxis.y * offsetX - yAxis.x * offsetY) / determinant,
                (xAxis.x * offsetY - xAxis.y * offsetX) / determinant,
            )
            currentHomography.map(currentNormalized)
        }
        return create(
            migratedFrame,
            DEFAULT_BASIS_WIDTH,
            DEFAULT_BASIS_HEIGHT,
            imageAspectRatio,
        ) ?: this
    }

    /**
     * Returns the four image corners in normalized [0,1] coordinates, centered at 0.5, with corner
     * 0 chosen as the top-left-most one.
     */
    fun sourcePoints(image: ImageTransform): List<ProjectionPoint> {
        // Snaps values that are almost 0 or almost +/-1 to the exact value.
        fun snap(value: Double): Double = when {
            abs(value) < 1e-10 -> 0.0
            abs(abs(value) - 1) < 1e-10 -> if (value < 0.0) -1.0 else 1.0
            else -> value
        }

        // A non-finite or non-positive ratio falls back to a square image.
        val aspectRatio = image.aspectRatio
            .takeIf { it.isFinite() && it > 0.0 }
            ?: 1.0
        val radians = image.rotation * PI / 180.0
        // Snapping makes quarter turns exact, so 90 degrees gives a sine of exactly 1 and a cosine
        // of 0 instead of a tiny residue.
        val sine = snap(sin(radians))
        val cosine = snap(cos(radians))
        // Scales the rotated bounding box to fit inside the basis. For example, ratio 2 at
        // rotation 0 in the default basis gives min(632 / 2, 472 / 1) = 316, so the x corners land
        // at 0.5 ± 0.5 and the y corners at 0.5 ± 158 / 472 ≈ 0.5 ± 0.335.
        val fittedScale = min(
            basisWidth / (abs(cosine) * aspectRatio + abs(sine)),
            basisHeight / (abs(sine) * aspectRatio + abs(cosine)),
        )
        val horizontalMirror = if (image.mirrorX) -1.0 else 1.0
        val verticalMirror = if (image.mirrorY) -1.0 else 1.0
        // Listed as top-left, top-right, bottom-right, bottom-left in y-down coordinates.
        val unitCorners = listOf(
            -0.5 to -0.5,
            0.5 to -0.5,
            0.5 to 0.5,
            -0.5 to 0.5,
        )
        val oriented = unitCorners.map { (x, y) ->
            val scaledX = x * aspectRatio
            ProjectionPoint(
                x = 0.5 + horizontalMirror * fittedScale *
                    (scaledX * cosine - y * sine) / basisWidth,
                y = 0.5 + verticalMirror * fittedScale *
                    (scaledX * sine + y * cosine) / basisHeight,
            )
        }
        // A single mirror reverses the winding, so the list is reversed to keep the same turning
        // direction; two mirrors cancel each other out.
        val corners = if (image.mirrorX != image.mirrorY) oriented.reversed() else oriented
        // Picks the corner with the smallest x * basisWidth + y * basisHeight. Ties within 1e-8 go
        // to the smaller x, so the rotated list always starts at the same corner whatever the
        // rotation or mirroring.
        val topLeft = (1 until corners.size).fold(0) { best, index ->
            val value = corners[index].x * basisWidth + corners[index].y * basisHeight
            val bestValue = corners[best].x * basisWidth + corners[best].y * basisHeight
            if (if (abs(value - bestValue) < 1e-8) corners[index].x < corners[best].x else value < bestValue) {
                index
            } else {
                best
            }
        }
        return corners.drop(topLeft) + corners.take(topLeft)
    }

    /**
     * Carries the normalized image corners onto the canvas through the frame homography.
     */
    fun imagePoints(image: ImageTransform): List<ProjectionPoint> {
        return sourcePoints(image).map(homography::map)
    }

    /**
     * Moves the frame by the given delta, clamped by [movement] against the current image points
     * so that the image keeps overlapping the canvas.
     */
    fun moved(dx: Double, dy: Double, image: ImageTransform): ProjectionWebGeometry {
        // Non-finite deltas are ignored rather than propagated into the frame.
        if (!dx.isFinite() || !dy.isFinite()) return this
        val movement = movement(imagePoints(image), dx, dy)
        // Only the clamped delta is applied. Because replacing is called without an image, no
        // second clamp runs, and create can still reject the result.
        return replacing(frame.map { ProjectionPoint(it.x + movement.x, it.y + movement.y) }) ?: this
    }

    /** Scales the normalized content frame around its center and applies one shared movement clamp. */
    fun scaled(factor: Double, image: ImageTransform): ProjectionWebGeometry {
        // Zero, negative, non-finite and identity factors leave the geometry untouched.
        if (!factor.isFinite() || factor <= 0.0 || factor == 1.0) return this
        val center = center(frame)
        val scaled = frame.map { point ->
            ProjectionPoint(
                x = center.x + (point.x - center.x) * factor,
                y = center.y + (point.y - center.y) * factor,
            )
        }
        // Passing the image makes replacing shift the scaled frame back so that the image still
        // overlaps the canvas.
        return replacing(scaled, image) ?: this
    }

    /**
     * Moves only the selected image corner by (dx, dy).
     *
     * The target is kept inside the handle margin unless the corner already lies outside it. When
     * the full move gives an invalid quad, the largest valid fraction of it is found by binary
     * search. The frame is then rebuilt so that the source placement maps onto the moved corners.
     */
    fun movingCorner(
        index: Int,
        dx: Double,
        dy: Double,
        image: ImageTransform,
    ): ProjectionWebGeometry {
        if (index !in frame.indices ||
            !dx.isFinite() ||
            !dy.isFinite() ||
            (dx == 0.0 && dy == 0.0)
        ) return this

        // The placement axes are computed once and reused by every candidate, so each trial only
        // changes the target homography.
        val originalPlacement = sourcePoints(image)
        val origin = originalPlacement[0]
        val xAxis = ProjectionPoint(
            originalPlacement[1].x - origin.x,
            originalPlacement[1].y - origin.y,
        )
        val yAxis = ProjectionPoint(
            originalPlacement[3].x - origin.x,
            originalPlacement[3].y - origin.y,
        )
        val determinant = xAxis.x * yAxis.y - xAxis.y * yAxis.x
        if (abs(determinant) <= ABSOLUTE_GEOMETRY_EPSILON) return this

        val currentImage = imagePoints(image)
        val corner = currentImage[index]
        // A corner already outside the margin gets the wide limits that isValid accepts (ten
        // canvas sizes on each side). Without them the clamp would snap that corner straight back
        // inside on the first drag.
        val outsideX = corner.x < HANDLE_EDGE_MARGIN || corner.x > 640.0 - HANDLE_EDGE_MARGIN
        val outsideY = corner.y < HANDLE_EDGE_MARGIN || corner.y > 480.0 - HANDLE_EDGE_MARGIN
        val strictMinimumX = if (outsideX) -6400.0 else HANDLE_EDGE_MARGIN
        val strictMaximumX = if (outsideX) 7040.0 else 640.0 - HANDLE_EDGE_MARGIN
        val strictMinimumY = if (outsideY) -4800.0 else HANDLE_EDGE_MARGIN
        val strictMaximumY = if (outsideY) 5280.0 else 480.0 - HANDLE_EDGE_MARGIN
        val target = ProjectionPoint(
            (corner.x + dx).coerceIn(strictMinimumX, strictMaximumX),
            (corner.y + dy).coerceIn(strictMinimumY, strictMaximumY),
        )

        // Returns the geometry for moving the corner by the given fraction of the way to the
        // target, or null when the resulting image quad or frame is invalid.
        fun candidate(fraction: Double): ProjectionWebGeometry? {
            val targetImage = currentImage.toMutableList()
            targetImage[index] = ProjectionPoint(
                x = corner.x + (target.x - corner.x) * fraction,
                y = corner.y + (target.y - corner.y) * fraction,
            )
            if (!isValid(targetImage, basisWidth * basisHeight)) return null
            val targetHomography = ProjectionHomography.mappingUnitSquare(targetImage)
            // Same inverse-placement construction as rebasedToDefault, but it uses the moved image
            // corners, so the source placement lands exactly on them.
            val fixedFrame = ProjectionQuad.identity.points.map { point ->
                val offsetX = point.x - origin.x
                val offsetY = point.y - origin.y
                val normalized = ProjectionPoint(
                    (yAxis.y * offsetX - yAxis.x * offsetY) / determinant,
                    (xAxis.x * offsetY - xAxis.y * offsetX) / determinant,
                )
                targetHomography.map(normalized)
            }
            return replacing(fixedFrame)
        }

        // The full move is tried first, so bisection only runs when it is rejected.
        candidate(1.0)?.let { return it }

        var lowerFraction = 0.0
        var upperFraction = 1.0
        var bestCandidate = this
        // Sixteen halvings narrow the valid fraction to within 1/65536. The last valid candidate
        // is kept, and if no midpoint is valid the current geometry is returned.
        repeat(16) {
            val midpoint = (lowerFraction + upperFraction) / 2
            val next = candidate(midpoint)
            if (next != null) {
                lowerFraction = midpoint
                bestCandidate = next
            } else {
                upperFraction = midpoint
            }
        }
        return bestCandidate
    }

    /**
     * Builds a geometry with the same basis and ratio. When an image is given, the whole frame is
     * first shifted by the zero-delta clamp from movement, which pulls the image back into overlap
     * with the canvas.
     */
    private fun replacing(
        points: List<ProjectionPoint>,
        image: ImageTransform? = null,
    ): ProjectionWebGeometry? {
        val normalizedPoints = if (image == null) {
            points
        } else {
            val homography = ProjectionHomography.mappingUnitSquare(points)
            val samplePoints = sourcePoints(image).map(homography::map)
            val offset = movement(samplePoints, 0.0, 0.0)
            points.map { ProjectionPoint(it.x + offset.x, it.y + offset.y) }
        }
        return create(normalizedPoints, basisWidth, basisHeight, imageAspectRatio)
    }

    /**
     * Recomputed from the frame on every access, so callers in loops pay for each construction.
     */
    val homography: ProjectionHomography
        get() = ProjectionHomography.mappingUnitSquare(frame)

    /**
     * Compares every stored property, which keeps it consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is ProjectionWebGeometry &&
            frame == other.frame &&
            basisWidth == other.basisWidth &&
            basisHeight == other.basisHeight &&
            imageAspectRatio == other.imageAspectRatio

    override fun hashCode(): Int {
        var result = frame.hashCode()
        result = 31 * result + basisWidth.hashCode()
        result = 31 * result + basisHeight.hashCode()
        result = 31 * result + imageAspectRatio.hashCode()
        return result
    }

    companion object {
        // Default content basis: the 640 * 480 field minus the handle margin on each side.
        private const val DEFAULT_BASIS_WIDTH = 632.0
        private const val DEFAULT_BASIS_HEIGHT = 472.0

        // Four-pixel handle margin inside the 640 * 480 canvas field.
        private const val HANDLE_EDGE_MARGIN = 4.0
        /**
         * Twice this value, 24, is the most overlap that movement and isValid demand between the
         * image and the canvas on each axis.
         */
        private const val POINT_HALF_SIZE = 12.0
        /**
         * Scales the minimum corner cross product with the basis area; the default basis of 298304
         * gives about 1.49.
         */
        private const val STABLE_AREA_RATIO = 5e-6

        // Minimum frame area as a share of the basis area.
        private const val MINIMUM_AREA_RATIO = 0.025 * 0.025
        private const val ORIENTATION_MARGIN = 1.0
        private const val ABSOLUTE_GEOMETRY_EPSILON = 1e-9

        /**
         * Returns null when the basis is non-finite, outside 1..640 by 1..480, or paired with a
         * bad ratio, or when the frame fails isValid. A null ratio defaults to basisWidth /
         * basisHeight.
         */
        fun create(
            frame: List<ProjectionPoint>,
            basisWidth: Double,
            basisHeight: Double,
            imageAspectRatio: Double? = null,
        ): ProjectionWebGeometry? {
            val ratio = imageAspectRatio ?: (basisWidth / basisHeight)
            if (!basisWidth.isFinite() ||
                !basisHeight.isFinite() ||
                !ratio.isFinite() ||
                ratio <= 0.0 ||
                basisWidth !in 1.0..640.0 ||
                basisHeight !in 1.0..480.0 ||
                !isValid(frame, basisWidth * basisHeight)) {
                return null
            }
            return ProjectionWebGeometry(frame, basisWidth, basisHeight, ratio)
        }

        /**
         * Insets the frame by the handle margin to 4..636 by 4..476, exactly the default basis
         * size. It calls the constructor directly, so it skips create's validation.
         */
        fun initial(aspectRatio: Double): ProjectionWebGeometry = ProjectionWebGeometry(
            frame = listOf(
                ProjectionPoint(HANDLE_EDGE_MARGIN, HANDLE_EDGE_MARGIN),
                ProjectionPoint(640.0 - HANDLE_EDGE_MARGIN, HANDLE_EDGE_MARGIN),
                ProjectionPoint(
                    640.0 - HANDLE_EDGE_MARGIN,
                    480.0 - HANDLE_EDGE_MARGIN,
                ),
                ProjectionPoint(HANDLE_EDGE_MARGIN, 480.0 - HANDLE_EDGE_MARGIN),
            ),
            basisWidth = DEFAULT_BASIS_WIDTH,
            basisHeight = DEFAULT_BASIS_HEIGHT,
            imageAspectRatio = aspectRatio.takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
        )

        /**
         * Applies the legacy correction to the default frame, scales it about its centroid by
         * legacy.size, and shifts it by the legacy positions. A position of 1 moves the frame 128
         * px horizontally or 96 px vertically, one fifth of the canvas. The result is then clamped
         * through replacing, which returns null when it is invalid.
         */
        fun migrating(
            legacy: ProjectionDraftValues,
            aspectRatio: Double,
        ): ProjectionWebGeometry? {
            val basis = initial(aspectRatio)
            val previousRegistration = basis.frame
            val homography = legacy.correction.homography
            // The legacy correction works on the unit square of the 640 * 480 field.
            val corrected = previousRegistration.map { point ->
                homography.map(
                    ProjectionPoint(
                        point.x / 640.0,
                        point.y / 480.0,
                    ),
                ).let { correctedPoint ->
                    ProjectionPoint(
                        correctedPoint.x * 640.0,
                        correctedPoint.y * 480.0,
                    )
                }
            }
            val center = center(corrected)
            val frame = corrected.map { point ->
                ProjectionPoint(
                    center.x + (point.x - center.x) * legacy.size + legacy.horizontalPosition * 128,
                    center.y + (point.y - center.y) * legacy.size + legacy.verticalPosition * 96,
                )
            }
            return basis.replacing(
                frame,
                ImageTransform(aspectRatio, legacy.rotation, legacy.isMirrored, legacy.isVerticallyMirrored),
            )
        }

        /** Adds degrees to the angle and wraps the result into [-180, 180]. */
        fun rotatedAngle(angle: Double, deltaDegrees: Double): Double {
            // A finite angle with a non-finite delta keeps the angle; a non-finite angle becomes
            // 0.
            if (!angle.isFinite() || !deltaDegrees.isFinite()) {
                return if (angle.isFinite()) angle else 0.0
            }
            // Kotlin's remainder keeps the sign of the dividend, so the result lies in (-360, 360)
            // before folding. For example, 170 + 30 = 200 folds to -160. Exactly 180 and -180 are
            // left as they are.
            var result = (angle + deltaDegrees) % 360.0
            // Catches an overflowing sum, whose remainder is NaN.
            if (!result.isFinite()) return angle
            if (result > 180.0) result -= 360.0
            if (result < -180.0) result += 360.0
            return result
        }

        /**
         * Clamps a delta so that the moved quad's bounding box still overlaps the canvas by
         * required units on each axis. Required is half the box size, bounded to 1..24. For
         * example, a box spanning x 100..300 needs 24, so dx = -400 is clamped to 24 - 300 = -276,
         * leaving the right edge at x 24. Anything other than four finite points yields no
         * movement.
         */
        fun movement(points: List<ProjectionPoint>, dx: Double, dy: Double): ProjectionPoint {
            if (points.size != 4 || points.any {
                    val x = it.x
                    val y = it.y
                    !x.isFinite() || !y.isFinite()
                }) {
                return ProjectionPoint(0.0, 0.0)
            }
            val minX = points.minOf { it.x }
            val maxX = points.maxOf { it.x }
            val minY = points.minOf { it.y }
            val maxY = points.maxOf { it.y }
            val requiredX = min(
                POINT_HALF_SIZE * 2,
                max(ORIENTATION_MARGIN, (maxX - minX) / 2),
            )
            val requiredY = min(
                POINT_HALF_SIZE * 2,
                max(ORIENTATION_MARGIN, (maxY - minY) / 2),
            )
            return ProjectionPoint(
                x = min(640.0 - requiredX - minX, max(requiredX - maxX, dx)),
                y = min(480.0 - requiredY - minY, max(requiredY - maxY, dy)),
            )
        }

        /**
         * Clips the polygon against each of the four margin lines in turn. On each pass, points on
         * the inner side are kept, and an intersection point is inserted wherever an edge crosses
         * the line. An empty input stays empty.
         */
        fun visiblePolygon(points: List<ProjectionPoint>): List<ProjectionPoint> {
            var polygon = points
            val boundaries = listOf(
                Triple(true, HANDLE_EDGE_MARGIN, 1.0),
                Triple(true, 640.0 - HANDLE_EDGE_MARGIN, -1.0),
                Triple(false, HANDLE_EDGE_MARGIN, 1.0),
                Triple(false, 480.0 - HANDLE_EDGE_MARGIN, -1.0),
            )
            for ((isX, boundary, orientation) in boundaries) {
                val source = polygon
                val clipped = mutableListOf<ProjectionPoint>()
                for (index in source.indices) {
                    val current = source[index]
                    val next = source[(index + 1) % source.size]
                    val currentValue = if (isX) current.x else current.y
                    val nextValue = if (isX) next.x else next.y
                    // Orientation flips the sign so that a positive distance always means inside
                    // the margin rectangle.
                    val currentDistance = (currentValue - boundary) * orientation
                    val nextDistance = (nextValue - boundary) * orientation
                    // The small negative tolerance keeps points lying on the line. The crossing
                    // test uses an exact zero, so a near-duplicate point can be added here, and
                    // the filter below removes it.
                    if (currentDistance >= -1e-9) clipped += current
                    if ((currentDistance >= 0.0) != (nextDistance >= 0.0)) {
                        val t = currentDistance / (currentDistance - nextDistance)
                        clipped += ProjectionPoint(
                            current.x + (next.x - current.x) * t,
                            current.y + (next.y - current.y) * t,
                        )
                    }
                }
                // Drops points within 1e-4 of their predecessor, and afterwards a closing point
                // that repeats the first, so degenerate edges do not build up across passes.
                polygon = clipped.filterIndexed { index, point ->
                    index == 0 || kotlin.math.hypot(
                        point.x - clipped[index - 1].x,
                        point.y - clipped[index - 1].y,
                    ) > 1e-4
                }
                if (polygon.size > 1 && kotlin.math.hypot(
                        polygon.first().x - polygon.last().x,
                        polygon.first().y - polygon.last().y,
                    ) < 1e-4
                ) {
                    polygon = polygon.dropLast(1)
                }
            }
            return polygon
        }

        /**
         * Chooses four boundary points, in the boundary's cyclic order, that lie closest in total
         * squared distance to the given points after those points are clamped into the margin
         * rectangle. The loops index targets 0 to 3, so points is expected to hold four entries.
         */
        fun visibleAnchors(
            points: List<ProjectionPoint>,
            boundary: List<ProjectionPoint>,
        ): List<ProjectionPoint> {
            if (boundary.size < 3) return points
            // A triangle has only three vertices, so its edge midpoints are added to give six
            // candidates to choose from.
            val candidates = if (boundary.size == 3) {
                boundary.indices.flatMap { index ->
                    val start = boundary[index]
                    val end = boundary[(index + 1) % boundary.size]
                    listOf(start, ProjectionPoint((start.x + end.x) / 2, (start.y + end.y) / 2))
                }
            } else {
                boundary
            }
            val targets = points.map { point ->
                ProjectionPoint(
                    point.x.coerceIn(HANDLE_EDGE_MARGIN, 640.0 - HANDLE_EDGE_MARGIN),
                    point.y.coerceIn(HANDLE_EDGE_MARGIN, 480.0 - HANDLE_EDGE_MARGIN),
                )
            }
            val count = candidates.size
            var best = candidates.take(4)
            var bestCost = Double.POSITIVE_INFINITY
            for (a in 0 until count) {
                // Offsets satisfy 0 < b < c < d < count, so each subset follows the boundary's
                // order starting at a. With exactly four candidates, only the four rotations are
                // tried.
                for (b in 1 until count - 2) {
                    for (c in b + 1 until count - 1) {
                        for (d in c + 1 until count) {
                            val subset = listOf(a, (a + b) % count, (a + c) % count, (a + d) % count)
                            val cost = subset.mapIndexed { targetIndex, candidateIndex ->
                                val candidate = candidates[candidateIndex]
                                (candidate.x - targets[targetIndex].x).pow(2) +
                                    (candidate.y - targets[targetIndex].y).pow(2)
                            }.sum()
                            // A new subset must beat the best by more than 1e-8, so the first
                            // subset found wins ties.
                            if (cost < bestCost - 1e-8) {
                                bestCost = cost
                                best = subset.map { candidates[it] }
                            }
                        }
                    }
                }
            }
            return best
        }

        /**
         * Divides each term by the count as it accumulates; an empty list gives (0, 0).
         */
        fun center(points: List<ProjectionPoint>): ProjectionPoint {
            var x = 0.0
            var y = 0.0
            points.forEach {
                x += it.x / points.size
                y += it.y / points.size
            }
            return ProjectionPoint(x, y)
        }

        /**
         * Accepts only four finite corners within ten canvas sizes of the field, forming a
         * strictly convex quad of either winding with enough area, edge length and canvas overlap.
         */
        fun isValid(points: List<ProjectionPoint>, basisArea: Double): Boolean {
            if (points.size != 4 || points.any {
                    val x = it.x
                    val y = it.y
                    !x.isFinite() || !y.isFinite() || it.x !in -6400.0..7040.0 || it.y !in -4800.0..5280.0
                }) {
                return false
            }
            val doubledArea = points.indices.sumOf { index ->
                val current = points[index]
                val next = points[(index + 1) % 4]
                current.x * next.y - next.x * current.y
            }
            val area = abs(doubledArea) / 2
            // The ratio is 1/1600, so the default basis requires about 186.4 square units; small
            // bases still require at least 4.
            val minimumArea = max(4.0, MINIMUM_AREA_RATIO * basisArea)
            if (area < minimumArea) return false
            val minX = points.minOf { it.x }
            val maxX = points.maxOf { it.x }
            val minY = points.minOf { it.y }
            val maxY = points.maxOf { it.y }
            // The bounding box must span at least 1 unit on each axis and overlap the canvas by
            // min(24, its own size), with 1e-7 of tolerance.
            if (maxX - minX < ORIENTATION_MARGIN ||
                maxY - minY < ORIENTATION_MARGIN ||
                max(0.0, min(640.0, maxX) - max(0.0, minX)) <
                min(24.0, maxX - minX) - 1e-7 ||
                max(0.0, min(480.0, maxY) - max(0.0, minY)) <
                min(24.0, maxY - minY) - 1e-7) {
                return false
            }
            val crossProducts = points.indices.map { index ->
                val previous = points[index]
                val current = points[(index + 1) % 4]
                val next = points[(index + 2) % 4]
                val edgeLength = kotlin.math.hypot(
                    current.x - previous.x,
                    current.y - previous.y,
                )
                // Because map is inline, this return exits isValid itself and rejects any edge
                // shorter than 1 unit.
                if (edgeLength < ORIENTATION_MARGIN) return false
                (current.x - previous.x) * (next.y - current.y) -
                    (current.y - previous.y) * (next.x - current.x)
            }
            // Every turn must have the same sign and at least this magnitude, which rules out
            // near-collinear corners as well as self-crossing quads.
            val orientationMargin = max(ORIENTATION_MARGIN, basisArea * STABLE_AREA_RATIO)
            return crossProducts.all { it >= orientationMargin } ||
                crossProducts.all { it <= -orientationMargin }
        }
    }
}
