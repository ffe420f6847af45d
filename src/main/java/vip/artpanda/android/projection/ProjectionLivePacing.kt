/*
 * Chooses the delay before the next live send: what remains of a 0.25-second interval, but at
 * least 0.10 seconds, so 0.05 elapsed gives 0.20, while null or non-finite gives 0.10.
 */
package vip.artpanda.android.projection

import kotlin.math.max

object ProjectionLivePacing {
    const val MINIMUM_FRAME_INTERVAL_SECONDS: Double = 0.25
    const val COALESCING_DELAY_SECONDS: Double = 0.10

    fun delaySeconds(elapsed: Double?): Double =
        if (elapsed == null || !elapsed.isFinite()) {
            COALESCING_DELAY_SECONDS
        } else {
            max(COALESCING_DELAY_SECONDS, MINIMUM_FRAME_INTERVAL_SECONDS - max(0.0, elapsed))
        }
}
