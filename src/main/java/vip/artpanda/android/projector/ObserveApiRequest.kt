/*
 * Sends one Wi-Fi API request over a BLE operation, using a client whose transport is bound to the
 * peer's device address.
 */
package vip.artpanda.android.projector

internal class ObserveApiRequest(
    private val peer: WifiLiveConnection,
    private val recovery: SavedWifiRecovery,
    private val isCurrent: suspend () -> Boolean,
    private val statusQuery: Boolean
) {
    suspend operator fun invoke(operation: BleOperation): WifiApiReply {
        val client = WifiApiClient(
            BleWifiTransport(operation, peer.device.address, recovery.elapsed, isCurrent),
            peer.device.address,
            recovery.elapsed
        )
        // The constructor flag chooses the request; false sends a capabilities query.
        return if (statusQuery) client.getStatus() else client.getCapabilities()
    }
}
