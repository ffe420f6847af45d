/*
 * Adapts a token-bound provisioning action to a BLE operation by building the transport and API
 * client that the action receives for one peer.
 */
package vip.artpanda.android.projector

internal class R4WifiProvisioningCoordinatorOperation(
    private val peer: WifiLiveConnection,
    private val coordinator: R4WifiProvisioningCoordinator,
    private val action: suspend (WifiTransport, WifiApiClient, Long) -> Unit,
    private val token: Long,
) : suspend (BleOperation) -> Unit {
    override suspend fun invoke(operation: BleOperation) {
        // The transport and the client share the peer's address and the coordinator's elapsed
        // source, and the transport also carries this token's accepts check.
        val transport = BleWifiTransport(
            operation,
            peer.device.address,
            coordinator.elapsed,
            R4WifiProvisioningCoordinatorAcceptsCheck(coordinator, peer, token),
        )
        val api = WifiApiClient(transport, peer.device.address, coordinator.elapsed)
        action(transport, api, token)
    }
}
