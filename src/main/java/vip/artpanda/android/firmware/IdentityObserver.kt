/*
 * Tries to read and confirm a peer identity for an observed connection that has neither a verified
 * nor a saved id, then publishes a hotspot target to the controller. The reading-identity flag
 * brackets the read loop. After each suspending read, the code re-checks the runtime owner and the
 * live connection context.
 */
package vip.artpanda.android.firmware

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.WifiLiveConnection

internal class IdentityObserver(
    private val runtime: AccountHotspotFirmwareRuntime,
) : suspend (WifiLiveConnection?) -> Unit {
    override suspend fun invoke(observed: WifiLiveConnection?) {
        val scope = runtime.owner
        // The captured owner is compared again after the suspending read, so stale results are
        // dropped.
        if (runtime.currentOwner() != scope) return
        if (observed != null && observed.verifiedDeviceId == null && observed.savedDeviceId == null) {
            runtime.controller.setReadingIdentity(true)
            try {
                // Up to three attempts to read the peer's identity while none is verified yet.
                repeat(3) { attempt ->
                    if (runtime.devices.coordinator.liveConnection.value?.verifiedDeviceId != null) return@repeat
                    try {
                        val info = runtime.readPeerInfo(observed)
                        coroutineContext.ensureActive()
                        // If the owner changed or the live connection moved to another context,
                        // the whole call returns and no target is published.
                        if (runtime.currentOwner() != scope ||
                            runtime.devices.coordinator.liveConnection.value?.context != observed.context
                        ) return
                        val identity = ProjectorProtocol.normalizeId(info.deviceId)
                        // An all-zero id is not a real identity.
                        if (Regex("[0-9A-F]{12}").matches(identity) && !identity.all { it == '0' }) {
                            runtime.devices.coordinator.confirmIdentity(observed.context, identity)
                        } else {
                            return
                        }
                    } catch (error: TimeoutCancellationException) {
                        // Waits one second between attempts; the third attempt does not wait.
                        if (attempt < 2) delay(1_000L)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (attempt < 2) delay(1_000L)
                    }
                }
            } finally {
                // Runs on every exit, including early return and cancellation.
                runtime.controller.setReadingIdentity(false)
            }
        }
        // Keeps the live connection only when it shares the observed context.
        val live = runtime.devices.coordinator.liveConnection.value.takeIf {
            it?.context == observed?.context
        }
        val selectedId = runtime.selectedId()
        val profile = runtime.services.selectedProjector.snapshot(scope.session)?.takeIf {
            it.deviceId == selectedId
        }
        val target = selectedId?.takeIf { Regex("[0-9A-F]{12}").matches(it) }?.let {
            FirmwareHotspotTarget(
                deviceId = it,
                name = profile?.name ?: live?.device?.name.orEmpty(),
                ssid = "YM-${it.takeLast(6)}",
                connectionKey = live?.context?.toString().orEmpty(),
                peerAddress = live?.device?.address ?: profile?.peer,
            )
        }
        // Reports connected only when the link is up and the verified id, or else the saved id,
        // equals the selected id.
        runtime.controller.target(target, live?.link?.connected?.value == true && (live.verifiedDeviceId ?: live.savedDeviceId) == selectedId)
        if (live != null && target == null) runtime.controller.identityUnavailable()
    }
}
