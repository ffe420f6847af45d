/*
 * Runs one provisioning attempt for a peer and token, queued behind the previous job, and reports
 * failures only while this token still owns the peer.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class R4WifiProvisioningCoordinatorRun(
    private val previous: Job?,
    private val coordinator: R4WifiProvisioningCoordinator,
    private val peer: WifiLiveConnection,
    private val token: Long,
    private val action: suspend (WifiTransport, WifiApiClient, Long) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            previous?.join()
            coordinator.requireCurrent(peer, token)
            coordinator.stopDiscovery()
            // Checked again after stopping discovery, so the token is confirmed current right
            // before the link operation starts.
            coordinator.requireCurrent(peer, token)
            peer.link.operation(R4WifiProvisioningCoordinatorOperation(peer, coordinator, action, token))
        } catch (error: CancellationException) {
            if (coordinator.owns(peer, token)) coordinator.finishFailure(error, peer, token)
            // Rethrown so that cancellation keeps propagating after the failure is recorded.
            throw error
        } catch (error: Exception) {
            // Other exceptions are recorded but not rethrown, so this run ends normally.
            if (coordinator.owns(peer, token)) coordinator.finishFailure(error, peer, token)
        } finally {
            // Only clear the job if no newer run has replaced this one.
            if (coordinator.revision == token) coordinator.job = null
        }
    }
}
