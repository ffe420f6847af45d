/*
 * Declares the steps for recovering a saved projector's Wi-Fi route: probe gets a network
 * connection through a live peer, verify turns it into a device record, and observe reads back the
 * result. Each step receives an isCurrent check.
 */
package vip.artpanda.android.projector

interface SavedWifiRecoveryOperations {
    suspend fun probe(
        plan: SavedReconnectPlan,
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean
    ): ProjectorNetworkConnection

    @Throws(CurrentWifiDisconnectedException::class, LanException::class, PhoneWifiRequiredException::class)
    suspend fun verify(
        plan: SavedReconnectPlan,
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean
    ): WifiDeviceRecord

    /**
     * By default observe just runs probe and wraps its route in a readback, so implementers only
     * need to override it for a richer observation.
     */
    @Throws(BleBusyException::class, LanException::class)
    suspend fun observe(
        plan: SavedReconnectPlan,
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean
    ): ConnectedWifiReadback = ConnectedWifiReadback(
        route = probe(plan, peer, isCurrent)
    )
}
