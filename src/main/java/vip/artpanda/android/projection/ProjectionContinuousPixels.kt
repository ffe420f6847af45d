/*
 * Warps an ARGB source image into a quadrilateral inside a 640x480 frame. Each output pixel is
 * mapped back through the adjugate of a homography and bilinearly sampled from the source. render
 * scans only the quadrilateral's bounding box and uses signed edge distances to find the
 * quadrilateral's edges. When rotationNeedsAA holds, it supersamples each pixel 4x4; otherwise it
 * takes one coverage-weighted sample. renderSample adds weighted colour into the shared
 * accumulator r, which renderChannel rounds to bytes.
 */
package vip.artpanda.android.projection

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object ProjectionContinuousPixels {
	/** True when the points form a parallelogram whose first edge is neither horizontal nor vertical. */
	fun rotationNeedsAA(p: List<ProjectionPoint>): Boolean =
		kotlin.math.abs(p[0].x + p[2].x - p[1].x - p[3].x) < 1e-5 &&
			kotlin.math.abs(p[0].y + p[2].y - p[1].y - p[3].y) < 1e-5 &&
			kotlin.math.abs(p[1].x - p[0].x) > 1e-5 && kotlin.math.abs(p[1].y - p[0].y) > 1e-5

	/** Maps the source image onto the quadrilateral given by the points, in a 640x480 output frame. */
	suspend fun render(source: IntArray, width: Int, height: Int, points: List<ProjectionPoint>): IntArray {
		require(width > 0 && height > 0 && source.size == width * height && points.size == 4)
		val h = ProjectionHomography.mappingUnitSquare(points)
		// Adjugate of the homography, used for the inverse mapping.
		val a = h.e - h.f * h.h; val b = h.c * h.h - h.b; val c = h.b * h.f - h.c * h.e
		val d = h.f * h.g - h.d; val ee = h.a - h.c * h.g; val f = h.c * h.d - h.a * h.f
		val g = h.d * h.h - h.e * h.g; val j = h.b * h.g - h.a * h.h; val k = h.a * h.e - h.b * h.d
		// The matrix is [a b c; d e f; g h 1], so its determinant is h.a*a+h.b*d+h.c*g; near zero
		// it has no usable inverse and rendering is refused.
		require(listOf(a,b,c,d,ee,f,g,j,k).all { kotlin.math.abs(it) <= Double.MAX_VALUE } && kotlin.math.abs(h.a*a+h.b*d+h.c*g) > 1e-12)
		var area = 0.0
		// Shoelace sum; its sign gives the winding, so the normals below face the interior for
		// either point order.
		points.indices.forEach { val a = points[it]; val bPoint = points[(it + 1) % 4]; area += a.x * bPoint.y - bPoint.x * a.y }
		val wind = kotlin.math.sign(area)
		val edges = points.indices.map {
			val a = points[it]; val bPoint = points[(it + 1) % 4]
			val length = hypot(bPoint.x - a.x, bPoint.y - a.y); require(length > 1e-8)
			// The left normal times the winding makes distance positive on the interior side,
			// measured in pixels because the normal has unit length.
			val outX = -(bPoint.y - a.y) / length * wind; val outY = (bPoint.x - a.x) / length * wind
			Edge(outX, outY, -outX * a.x - outY * a.y)
		}
		val out = IntArray(640 * 480) { -16_777_216 }
		val subpixel = rotationNeedsAA(points)
		// A one-pixel margin keeps antialiased edge pixels in the scan.
		val left = floor(points.minOf { it.x } - 1.0).toInt().coerceIn(0, 640); val right = ceil(points.maxOf { it.x } + 1.0).toInt().coerceIn(0, 640)
		val top = floor(points.minOf { it.y } - 1.0).toInt().coerceIn(0, 480); val bottom = ceil(points.maxOf { it.y } + 1.0).toInt().coerceIn(0, 480)
		var r = DoubleArray(3)
		// ensureActive lets cancellation stop the render once per row.
		for (y in top until bottom) { currentCoroutineContext().ensureActive(); for (x in left until right) {
			val px = x + 0.5; val py = y + 0.5
			// A centre exactly on an edge gives 0.5, and one a full pixel inside gives 1.5, later
			// capped at 1.
			var coverage = edges.first().distance(px, py) + 0.5
			edges.drop(1).forEach { coverage = minOf(coverage, it.distance(px, py) + 0.5) }
			// Supersampled pixels are kept out to 0.75 px beyond an edge, since their weight comes
			// from Edge.coverage instead.
			if (coverage <= (if (subpixel) -0.25 else 0.0)) continue; r.fill(0.0)
			if (subpixel) {
				var scale = 1.0; edges.forEach { scale *= it.coverage(px, py) }
				// 4x4 supersampling, weighted by the analytic edge coverage.
				for (sy in 0 until 4) for (sx in 0 until 4) {
					// Samples fall at x+0.125, 0.375, 0.625 and 0.875 within the pixel, and
					// likewise in y.
					val ox = px + (sx + 0.5) / 4 - 0.5; val oy = py + (sy + 0.5) / 4 - 0.5
					renderSample(g, j, k, a, b, c, width, d, ee, f, height, source, r, ox, oy, scale / 16)
				}
			} else {
				renderSample(g, j, k, a, b, c, width, d, ee, f, height, source, r, px, py, minOf(1.0, coverage))
			}
			out[y * 640 + x] = -16_777_216 or (renderChannel(r, 0) shl 16) or (renderChannel(r, 1) shl 8) or renderChannel(r, 2)
		} }
		return out
	}

	private fun renderSample(g: Double, j: Double, k: Double, a: Double, b: Double, c: Double, width: Int, d: Double, e: Double, f: Double, height: Int, source: IntArray, r: DoubleArray, px: Double, py: Double, weight: Double) {
		// A zero denominator maps the point to infinity, so the sample adds nothing.
		val den = g * px + j * py + k; if (abs(den) < 1e-12) return
		// Unit-square coordinates become source pixel centres, e.g. u=0.5 with width 100 gives
		// sx=49.5, so x0=49 and fx=0.5.
		val sx = ((a * px + b * py + c) / den * width - 0.5).coerceIn(0.0, width - 1.0); val sy = ((d * px + e * py + f) / den * height - 0.5).coerceIn(0.0, height - 1.0)
		val x0 = floor(sx).toInt(); val y0 = floor(sy).toInt(); val fx = sx - x0; val fy = sy - y0
		for (yy in 0..1) for (xx in 0..1) {
			// minOf keeps the second neighbour inside the image at the right and bottom borders.
			val color = source[minOf(height - 1, y0 + yy) * width + minOf(width - 1, x0 + xx)]
			// Source alpha scales the contribution, so translucent pixels add less colour over the
			// black background.
			val bw = (if (xx == 0) 1-fx else fx) * (if (yy == 0) 1-fy else fy) * (color ushr 24) / 255.0 * weight
			r[0] += ((color ushr 16) and 255) * bw; r[1] += ((color ushr 8) and 255) * bw; r[2] += (color and 255) * bw
		}
	}

	private fun renderChannel(r: DoubleArray, i: Int) = kotlin.math.round(r[i]).toInt().coerceIn(0, 255)
	private data class Edge(val x: Double, val y: Double, val offset: Double) {
		fun distance(px: Double, py: Double) = x * px + y * py + offset
		fun coverage(px: Double, py: Double): Double {
			// The shift makes d run from 0 to major+minor across the unit pixel.
			val major = maxOf(abs(x), abs(y)); val minor = minOf(abs(x), abs(y)); val d = distance(px, py) + (major + minor) * 0.5
			// The pieces give the pixel's area on the interior side: a triangle, a linear band,
			// then the complement of a triangle. For example, with normal (0.6, 0.8) and distance
			// 0, d=0.7 gives (0.7-0.3)/0.8=0.5.
			return if (d <= 0) 0.0 else if (d >= major + minor) 1.0 else if (minor < 1e-5) (d / major).coerceIn(0.0, 1.0) else when { d < minor -> d * d * 0.5 / (major * minor); d < major -> (d - minor * 0.5) / major; else -> 1 - (major + minor - d) * (major + minor - d) * 0.5 / (major * minor) }
		}
	}
}
