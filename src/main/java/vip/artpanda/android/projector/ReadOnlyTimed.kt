/*
 * Wraps ReadOnlyOperation in a time limit so a stalled link operation cannot suspend the caller
 * indefinitely.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class ReadOnlyTimed(
    private val peer: WifiLiveConnection,
    private val recovery: SavedWifiRecovery,
    private val isCurrent: suspend () -> Boolean,
    private val block: suspend BleOperation.() -> Any?
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? =
        withTimeout(8_000) {
            ReadOnlyOperation(peer, recovery, isCurrent, block)(this)
        }
}
