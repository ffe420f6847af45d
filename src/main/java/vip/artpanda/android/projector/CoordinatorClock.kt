/*
 * Gives milliseconds since boot, counting deep sleep, so wall-clock changes do not skew elapsed
 * times.
 */
package vip.artpanda.android.projector

import android.os.SystemClock

internal val CoordinatorClock: () -> Long = { SystemClock.elapsedRealtime() }
