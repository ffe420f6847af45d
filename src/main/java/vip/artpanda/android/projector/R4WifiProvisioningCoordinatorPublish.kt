/*
 * Forwards each API reply to the coordinator's progress publishing, along with the peer and token
 * fixed at construction.
 */
package vip.artpanda.android.projector

internal class R4WifiProvisioningCoordinatorPublish(
    private val coordinator: R4WifiProvisioningCoordinator,
    private val peer: WifiLiveConnection,
    private val token: Long,
) : suspend (WifiApiReply) -> Unit {
    override suspend fun invoke(reply: WifiApiReply) {
        coordinator.publishProgress(reply, peer, token)
    }
}
