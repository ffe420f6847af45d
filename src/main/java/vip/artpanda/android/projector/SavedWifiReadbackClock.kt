/*
 * Supplies SystemClock.elapsedRealtime(), milliseconds since boot, which keeps counting through
 * deep sleep.
 */
package vip.artpanda.android.projector

import android.os.SystemClock

private object SavedWifiReadbackClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
