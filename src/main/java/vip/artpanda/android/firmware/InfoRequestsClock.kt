/*
 * Shares SystemClock.elapsedRealtime milliseconds as a plain clock function for Wi-Fi request
 * timing.
 */
package vip.artpanda.android.firmware

import android.os.SystemClock

internal object InfoRequestsClock : () -> Long { override fun invoke(): Long = SystemClock.elapsedRealtime() }
