/*
 * Gives Wi-Fi recovery timing milliseconds since boot, which wall-clock changes do not affect.
 */
package vip.artpanda.android.projector

import android.os.SystemClock

private object SavedWifiRecoveryClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
