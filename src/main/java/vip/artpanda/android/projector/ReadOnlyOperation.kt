/*
 * Runs a caller block inside a link operation on the peer, delegating to ReadOnlyStep so the
 * recovery check runs before the block.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

internal class ReadOnlyOperation(
    private val peer: WifiLiveConnection,
    private val recovery: SavedWifiRecovery,
    private val isCurrent: suspend () -> Boolean,
    private val block: suspend BleOperation.() -> Any?
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? =
        peer.link.operation {
            ReadOnlyStep(recovery, isCurrent, block).invoke(this)
        }
}
