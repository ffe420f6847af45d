/*
 * Adds a same-peer test to the currency check: model.currentAccount() and then
 * rememberWifiRouteHintSamePeer for this peer, connection and hint must both pass before
 * isCurrent() is awaited. Any earlier failure returns false without calling it.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

private class RouteHintCurrentCheck(
    private val model: DeviceViewModel,
    private val isCurrent: suspend () -> Boolean,
    private val peer: WifiLiveConnection,
    private val connection: ProjectorNetworkConnection,
    private val hint: WifiDeviceRecord,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        if (!model.currentAccount() || !rememberWifiRouteHintSamePeer(model, peer, connection, hint)) return false
        return isCurrent()
    }
}
