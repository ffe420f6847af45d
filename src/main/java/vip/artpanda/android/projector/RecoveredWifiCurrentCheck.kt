/*
 * Checks model.currentAccount() first and returns false at once if it fails; only a passing
 * account check goes on to await isCurrent() and return its answer.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

private class RecoveredWifiCurrentCheck(
    private val model: DeviceViewModel,
    private val isCurrent: suspend () -> Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        if (!model.currentAccount()) return false
        return isCurrent()
    }
}
