/*
 * Runs shutdown for one device record under a controller token. It checks the token and device id,
 * tears down any open LAN link and clears the shared connected flag, then calls the controller's
 * pre-shutdown hook. Whenever shutdownCurrent rejects the token, the call ends with
 * CancellationException.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class ProjectorPowerControlControllerShutdownResult(private val record: WifiDeviceRecord, private val controller: ProjectorPowerControlController, private val token: Long) {
    suspend operator fun invoke(id: String) {
        if (!controller.shutdownCurrent(token, record) || id != record.identity.deviceId) throw CancellationException()
        controller.link?.let { link ->
            if (!controller.state.value.explicitOnReceipt) throw LanException(LanError.BUSY)
            controller.monitor?.cancel(); controller.monitor = null
            // The finally block clears the link only if it really dropped and is still the
            // controller's current link, so a failed disconnect leaves a live link untouched.
            try { link.disconnectForShutdown() } finally { clearLinkIfDisconnected(link) }
            if (!controller.shutdownCurrent(token, record)) throw CancellationException()
            controller.link = null; resetState()
        }
        controller.beforeShutdown(id)
        if (!controller.shutdownCurrent(token, record)) throw CancellationException()
    }

    private fun clearLinkIfDisconnected(link: ProjectorLink) {
        if (!link.connected.value && controller.link === link) { controller.link = null; resetState() }
    }

    private fun resetState() {
        controller.mutable.update { value -> value.copy(connected = false) }
    }
}
