/*
 * Checks the pure projection geometry helpers: the homography that maps the unit square onto a
 * quad, quad validation and corner dragging, rotation wrapping, and draft value adjustments. Each
 * test calls static-style functions and compares results exactly or within 1e-9. There is no
 * shared state, so the tests may run in any order.
 */
package vip.artpanda.android.projection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ProjectionGeometryTest {
    /**
     * Shorthand so the quads below read as plain corner lists.
     */
    private fun p(x: Double, y: Double) = ProjectionPoint(x, y)

    @Test
    fun homographyTakesTheUnitSquareToTheQuadCorners() {
        val quad = listOf(p(0.1, 0.05), p(0.9, 0.0), p(0.8, 1.0), p(0.0, 0.9))
        val map = ProjectionHomography.mappingUnitSquare(quad)
        // The corners run top-left, top-right, bottom-right, bottom-left, with y growing downward,
        // so index i of the unit square must land exactly on quad[i].
        listOf(p(0.0, 0.0), p(1.0, 0.0), p(1.0, 1.0), p(0.0, 1.0)).forEachIndexed { index, corner ->
            val mapped = map.map(corner)
            assertEquals(quad[index].x, mapped.x, 1e-9)
            assertEquals(quad[index].y, mapped.y, 1e-9)
        }
        // A parallelogram is affine: the centre maps to the centre.
        val centre = ProjectionHomography.mappingUnitSquare(ProjectionQuad.identity.points).map(p(0.5, 0.5))
        assertEquals(p(0.5, 0.5), centre)
    }

    @Test
    fun quadAcceptsOnlyConvexClockwiseQuadsOfMinimumArea() {
        // These corners are out of order and form a crossed bow-tie, so create returns null.
        assertNull(ProjectionQuad.create(listOf(p(0.0, 0.0), p(1.0, 1.0), p(1.0, 0.0), p(0.0, 1.0))))
        // This one is convex and clockwise but only 0.1 by 0.1, an area of 0.01, and it is
        // refused. The 0.2 square below, with an area of 0.04, passes, so the minimum area lies
        // between the two.
        assertNull(ProjectionQuad.create(listOf(p(0.0, 0.0), p(0.1, 0.0), p(0.1, 0.1), p(0.0, 0.1))))
        // This quad is convex with ample area, so it is refused only because its corner at x 1.2
        // lies past 1. Create rejects such a point, whereas movingCorner clamps it.
        assertNull(ProjectionQuad.create(listOf(p(0.0, 0.0), p(1.2, 0.0), p(1.0, 1.0), p(0.0, 1.0))))
        assertNotNull(ProjectionQuad.create(listOf(p(0.0, 0.0), p(0.2, 0.0), p(0.2, 0.2), p(0.0, 0.2))))
    }

    @Test
    fun movingACornerClampsAndRefusesFoldsAndBadIndexes() {
        val identity = ProjectionQuad.identity
        assertEquals(p(1.0, 0.0), identity.movingCorner(0, p(1.5, -0.5)).points[1])
        // An x of -3 clamps to 0 while the in-range y of 0.2 is kept, so corner 0 lands at (0,
        // 0.2).
        assertEquals(p(0.0, 0.2), identity.movingCorner(0, p(-3.0, 0.2)).points[0])
        // Dragging the top-left corner past the opposite one would fold the quad.
        assertSame(identity, identity.movingCorner(0, p(1.0, 1.0)))
        // Index 4 is past the four corners. Like the fold above and the NaN below, it hands back
        // the very same instance, which assertSame checks.
        assertSame(identity, identity.movingCorner(4, p(0.1, 0.1)))
        assertSame(identity, identity.movingCorner(1, p(Double.NaN, 0.1)))
    }

    @Test
    fun rotationWrapsIntoPlusMinus180() {
        // 170 + 30 = 200, which is over 180, so it wraps by 360 to -160.
        assertEquals(-160.0, ProjectionWebGeometry.rotatedAngle(170.0, 30.0), 1e-9)
        // -100 - 90 = -190, which is under -180, so it wraps by 360 to 170.
        assertEquals(170.0, ProjectionWebGeometry.rotatedAngle(-100.0, -90.0), 1e-9)
        assertEquals(90.0, ProjectionWebGeometry.rotatedAngle(0.0, 90.0), 1e-9)
        // A NaN delta leaves the angle as it was.
        assertEquals(45.0, ProjectionWebGeometry.rotatedAngle(45.0, Double.NaN), 1e-9)
    }

    @Test
    fun draftValuesClampOffsetsAndResetKeepsTheTransport() {
        val values = ProjectionDraftValues.create(selectedTransport = ProjectionDraftTransport.BLUETOOTH, size = 3.0)
        // Even an offset of Double.MAX_VALUE ends at the upper bound of 10.
        assertEquals(10.0, values.applying(ProjectionDraftAdjustment.Offset(ProjectionDraftScalar.SIZE, Double.MAX_VALUE)).size, 0.0)
        // A -5 offset stops at the lower bound of -1.
        assertEquals(-1.0, values.applying(ProjectionDraftAdjustment.Offset(ProjectionDraftScalar.HORIZONTAL_POSITION, -5.0)).horizontalPosition, 0.0)
        // Setting a NaN is ignored, and the same instance comes back.
        assertSame(values, values.applying(ProjectionDraftAdjustment.Set(ProjectionDraftScalar.ROTATION, Double.NaN)))
        // Reset restores the size to 1.0 but keeps the chosen transport.
        val reset = values.applying(ProjectionDraftAdjustment.Reset)
        assertEquals(ProjectionDraftTransport.BLUETOOTH, reset.selectedTransport)
        assertEquals(1.0, reset.size, 0.0)
    }
}
