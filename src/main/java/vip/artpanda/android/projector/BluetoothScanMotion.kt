/*
 * Computes time-driven geometry for a scan animation of six expanding waves and a pulsing core.
 * Each wave has eight precomputed closed outlines, and wave() blends neighbouring ones on a
 * per-wave morph cycle. Scale and opacity repeat every DURATION seconds, offset by a per-wave
 * delay. core() eases a triangle wave through a cubic Bézier curve. Reduced mode returns fixed
 * values.
 */
package vip.artpanda.android.projector

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

object BluetoothScanMotion {

    const val DURATION = 3.1
    const val WAVE_COUNT = 6

    data class Point(val x: Double, val y: Double) {
        fun mix(b: Point, t: Double): Point = Point(x + (b.x - x) * t, y + (b.y - y) * t)
    }

    data class Segment(val first: Point, val second: Point, val end: Point)
    data class Outline(val start: Point, val segments: List<Segment>)
    data class Wave(val scale: Double, val opacity: Double, val outline: Outline)
    data class Core(val scale: Double, val haloScale: Double, val haloOpacity: Double)

    /**
     * Index 0 gives 3.1*(-2)/6 = -1.033333, so waves 0 and 1 are already mid-cycle at time zero;
     * index 5 waits 1.55 s.
     */
    fun delay(index: Int): Double =
        Math.rint(DURATION * (index - 2) / WAVE_COUNT * 1_000_000) / 1_000_000

    /**
     * Index 0 gives 4.48 s and index 5 gives 5.51 s, so the waves' shape morphs drift out of step.
     */
    fun morphDuration(index: Int): Double =
        Math.rint(DURATION * (5.2 + index * 0.24) / 3.6 * 100) / 100

    /**
     * Negative, NaN and infinite times all become 0.
     */
    private fun time(value: Double): Double = if (value.isFinite()) max(0.0, value) else 0.0

    /**
     * Interpolates linearly between ascending keyframes; progress 0.2 lies between 0.08 and 0.35,
     * giving 0.85 - 0.25*0.12/0.27 ≈ 0.739.
     */
    fun opacity(progress: Double): Double {
        val keys = listOf(0.0 to 0.0, 0.08 to 0.85, 0.35 to 0.6, 0.7 to 0.22, 1.0 to 0.0)
        val value = time(progress).coerceAtMost(1.0)
        for (index in 1 until keys.size) {
            if (value <= keys[index].first) {
                val left = keys[index - 1]
                val right = keys[index]
                return left.second + (right.second - left.second) * (value - left.first) / (right.first - left.first)
            }
        }
        return 0.0
    }

    fun wave(index: Int, elapsed: Double, reduced: Boolean = false): Wave {
        require(index in 0 until WAVE_COUNT)
        if (reduced) {
            // Static wave: scale runs from 60/138 ≈ 0.435 at index 0 to 137.5/138 at index 5, and
            // opacity falls by 0.13 per index.
            return Wave((60 + index * 15.5) / 138, 0.85 - index * 0.13, frames[index][0])
        }
        val seconds = time(elapsed)
        val active = seconds - delay(index)
        // Before the delay, progress stays 0; for example, wave 5 at 2.0 s has active 0.45 and
        // progress ≈ 0.145.
        val progress = (max(0.0, active) % DURATION) / DURATION
        val cycle = morphDuration(index)
        // The integer part picks the sample and the fraction blends toward the next. Wave 0 at 1.0
        // s gives 1.786, so sample 1 blends 0.786 toward sample 2, and sample 7 wraps back to 0.
        val morphClock = (seconds % cycle) / cycle * 8
        val morph = morphClock.toInt() % 8
        val blend = morphClock - floor(morphClock)
        val from = frames[index][morph]
        val to = frames[index][(morph + 1) % 8]
        val outline = Outline(
            from.start.mix(to.start, blend),
            from.segments.zip(to.segments) { a, b ->
                Segment(a.first.mix(b.first, blend), a.second.mix(b.second, blend), a.end.mix(b.end, blend))
            },
        )
        val scale = 0.666667 * progress + 0.333333
        // Keeps a wave hidden until its delay has passed.
        val waveOpacity = if (active < 0) 0.0 else opacity(progress)
        return Wave(scale, waveOpacity, outline)
    }

    fun core(elapsed: Double, reduced: Boolean = false): Core {
        if (reduced) return Core(1.0, 1.0, 0.0)
        val phase = (time(elapsed) % DURATION) / DURATION
        // Maps phase to a triangle wave: phase 0.25 and 0.75 both give 0.5.
        val period = if (phase <= 0.5) phase * 2 else (1 - phase) * 2
        // Bisection for the cubic Bézier parameter whose x matches the triangle-wave period.
        var low = 0.0
        var high = 1.0
        // Twenty-eight halvings narrow the interval to about 4e-9. The x curve rises
        // monotonically, so the bisection converges.
        repeat(28) {
            val t = (low + high) / 2
            val solved = 3 * (1 - t) * (1 - t) * t * 0.42 + 3 * (1 - t) * t * t * 0.58 + t * t * t
            if (solved < period) low = t else high = t
        }
        val t = (low + high) / 2
        val curve = 3 * (1 - t) * t * t + t * t * t
        // At curve 0 the halo is fully opaque at scale 1.04; at curve 1 it shrinks to 0.94 with
        // opacity 0.03.
        return Core(1.08 - 0.08 * curve, 1.04 - 0.1 * curve, 1 - 0.97 * curve)
    }

    /**
     * Sample phases step by PI/4, so eight samples cover 2π and blending from sample 7 to 0 is
     * seamless.
     */
    private val frames = List(WAVE_COUNT) { wave ->
        List(8) { sample -> outline(wave * 0.91 + sample * PI / 4) }
    }

    private fun outline(phase: Double): Outline {
        val points = (0 until 24).map { index ->
            val angle = PI * 2 * index / 24
            // The radius stays within 132±7 around centre (140,140), so points remain between 1
            // and 279.
            val radius = 132 + 4.8 * sin(3 * angle + phase) + 2.2 * sin(5 * angle - phase)
            Point(140 + radius * cos(angle), 140 + radius * sin(angle))
        }
        return Outline(
            rounded(points.first()),
            points.indices.map { index ->
                val a = points[(index + 23) % 24]
                val b = points[index]
                val c = points[(index + 1) % 24]
                val d = points[(index + 2) % 24]
                // Catmull-Rom to Bézier conversion: segment i runs from point i to point i+1, and
                // wrapping indices close the loop back to the start.
                Segment(
                    rounded(Point(b.x + (c.x - a.x) / 6, b.y + (c.y - a.y) / 6)),
                    rounded(Point(c.x - (d.x - b.x) / 6, c.y - (d.y - b.y) / 6)),
                    rounded(c),
                )
            },
        )
    }

    private fun rounded(p: Point): Point =
        Point(Math.rint(p.x * 100) / 100, Math.rint(p.y * 100) / 100)
}
