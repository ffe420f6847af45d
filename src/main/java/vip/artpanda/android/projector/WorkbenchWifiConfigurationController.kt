/*
 * Tracks at most one pending request to open a device's Wi-Fi configuration, advancing it on each
 * input snapshot passed to update. request stores the target, then resume either calls reconnect
 * once, calls open once the matching peer is connected, or drops the request. The request survives
 * only while the controller is active, currentAccount holds, the input is foreground and its
 * selection still matches.
 */
package vip.artpanda.android.projector

class WorkbenchWifiConfigurationController(
    private val session: String,
    private val currentAccount: () -> Boolean,
    private val reconnect: (WorkbenchTarget) -> Unit,
    private val open: () -> Boolean
) {
    private var target: WorkbenchTarget? = null
    private var input: WorkbenchWifiConfigurationInput? = null
    private var reconnectRequested = false
    private var wasFailed = false
    private var previousFailedPlan: String? = null
    private var active = true

    fun request(device: WorkbenchDevice) {
        val current = input ?: return
        val requested = WorkbenchTarget(device.name, device.deviceId)
        // A new request is ignored while another is still pending.
        if (!active || !currentAccount() || !current.foreground || !requested.matches(current.selected) || pending) return
        target = requested
        reconnectRequested = false
        // Remembers a failure already showing at request time, so only a fresh failure or a
        // changed recovery plan cancels the request.
        wasFailed = current.phase == DiscoveryPhase.FAILED
        previousFailedPlan = current.recoveryPlanId
        resume()
    }

    fun update(value: WorkbenchWifiConfigurationInput) {
        input = value
        resume()
    }

    fun cancel() {
        target = null
        reconnectRequested = false
    }

    fun deactivate() {
        active = false
        cancel()
        input = null
    }

    val pending: Boolean get() = target != null

    private fun resume() {
        val requested = target ?: return
        val current = input ?: return
        if (!active || !currentAccount() || !current.foreground || !requested.matches(current.selected)) {
            cancel()
            return
        }
        if (current.blocked) return
        // Leaving FAILED clears the flag, so a later failure counts as new.
        if (current.phase != DiscoveryPhase.FAILED) wasFailed = false
        val peer = current.peer?.takeIf { it.context.accountSession == session && it.link.connected.value }
        // A target with a deviceId matches by verified id, falling back to saved id; otherwise it
        // matches by device name.
        val sameWifi = peer != null && when {
            requested.deviceId != null -> (peer.verifiedDeviceId ?: peer.savedDeviceId) == requested.deviceId
            else -> peer.device.name == requested.name
        }
        when {
            sameWifi && current.phase == DiscoveryPhase.CONNECTED -> {
                if (current.powerBusy) return
                // Cleared before open runs; restored only if open returns false and the guards
                // still hold on the latest input, so the next update retries.
                target = null
                if (!open() && active && currentAccount() && input?.foreground == true && requested.matches(input?.selected)) target = requested
            }
            // Tested before the failure branch, so the first pass always reconnects, even when
            // already failed.
            !reconnectRequested -> {
                reconnectRequested = true
                reconnect(requested)
            }
            current.phase == DiscoveryPhase.FAILED && (!wasFailed || current.recoveryPlanId != previousFailedPlan) -> cancel()
            else -> {}
        }
    }
}
