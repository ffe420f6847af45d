/*
 * Supplies a fixed 1.5-second suspending pause as a function object.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.delay

private class RecoveryRefreshDelay : suspend () -> Unit {
    override suspend fun invoke() {
        delay(1500L)
    }
}
