/*
 * Turns each input snapshot into callbacks that fire only on change: a recovery presentation pair,
 * a LAN observation, a Bluetooth observation under a per-instance observer id, and at most one
 * automatic LAN reconnect per device. update compares each derived value with the last one sent,
 * so repeated identical inputs cause no calls. stopPresentation resets to a background, blocked
 * state. deactivate does that once and turns every later update into a no-op.
 */
package vip.artpanda.android.projector

import java.util.UUID

internal class ProjectorHomeRuntime(
    private val session: String,
    private val currentAccount: () -> Boolean,
    private val presentRecovery: (Boolean, Boolean) -> Unit,
    private val observeLan: (WorkbenchObservation?) -> Unit,
    private val observeBluetooth: (String, PowerContext) -> Unit,
    private val stopBluetooth: (String) -> Unit,
    private val reconnectLan: (WifiDeviceRecord) -> Unit
) {
    /**
     * The same id goes to observeBluetooth and stopBluetooth, so a stop pairs with this instance's
     * own observation.
     */
    private val observer = UUID.randomUUID().toString()

    private var foreground = false
    /**
     * Once cleared by deactivate it never becomes true again.
     */
    private var active = true
    /**
     * Starts null, so the first update always calls presentRecovery.
     */
    private var presentation: Pair<Boolean, Boolean>? = null
    private var observation: WorkbenchObservation? = null
    private var observedContext: PowerContext? = null
    private var attemptedLan: String? = null

    /**
     * A null presentation, meaning nothing presented yet, yields false.
     */
    val interactive: Boolean
        get() = active && foreground && presentation?.second == false && currentAccount()

    fun update(input: ProjectorHomeRuntimeInput) {
        if (!active) return
        // A different session or a failed account check deactivates permanently.
        if (input.accountSession != session || !currentAccount()) {
            deactivate()
            return
        }
        // Leaving the foreground clears the reconnect guard, so coming back may retry the same
        // device.
        if (foreground && !input.foreground) attemptedLan = null
        foreground = input.foreground
        // This wider blocked covers sheets, a busy hotspot and LAN verification, while the
        // observation's active flag checks only input.blocked.
        val blocked = input.blocked ||
            input.sheetId != null ||
            input.ui.hotspot.busy ||
            input.lan.phase == LanConnectionPhase.VERIFYING
        val nextPresentation = foreground to blocked
        if (nextPresentation != presentation) {
            presentation = nextPresentation
            presentRecovery(foreground, blocked)
        }
        val card = input.ui.workbench
        val nextObservation = WorkbenchObservation(
            accountSession = session,
            selectedName = card.selectedName,
            record = card.selected?.record,
            active = foreground && !input.blocked && input.ui.mayObserveLan,
            sheetId = input.sheetId ?: if (input.lan.phase == LanConnectionPhase.VERIFYING) "lan-verification" else null
        )
        if (observation != nextObservation) {
            observation = nextObservation
            observeLan(nextObservation)
        }
        // A context from another session is dropped. A change always stops the old observer before
        // starting the new one.
        val nextContext = input.powerContext?.takeIf { foreground && !blocked && card.hasBle && it.accountSession == session }
        if (nextContext != observedContext) {
            if (observedContext != null) stopBluetooth(observer)
            observedContext = nextContext
            nextContext?.let { observeBluetooth(observer, it) }
        }

        // Automatic LAN reconnect only runs when nothing else is in progress.
        if (
            !foreground ||
            blocked ||
            input.ui.loading ||
            !input.ui.mayObserveLan ||
            input.reconnect.planning ||
            !input.reconnect.historyLoaded ||
            input.reconnect.usesBluetoothRecovery ||
            input.savedPlan != null ||
            input.lan.phase != LanConnectionPhase.IDLE
        ) return
        val selected = input.history.selected ?: return
        if (!selected.complete) return
        val record = input.history.networks.firstOrNull { it.valid && it.identity.matches(selected.deviceId) } ?: return
        // Reconnects only the device shown on the card, and only once until attemptedLan is
        // cleared.
        if (card.selected?.deviceId != record.identity.deviceId || attemptedLan == record.identity.deviceId) return
        attemptedLan = record.identity.deviceId
        reconnectLan(record)
    }

    fun stopPresentation() {
        foreground = false
        attemptedLan = null
        if (observedContext != null) stopBluetooth(observer)
        observedContext = null
        // Recorded so that a later update with the same false/true pair does not repeat
        // presentRecovery.
        presentation = false to true
        presentRecovery(false, true)
        // The LAN observer gets an inactive copy before it is forgotten. The null then makes the
        // next update resend.
        observation?.let { observeLan(it.copy(active = false, sheetId = null)) }
        observation = null
    }

    fun deactivate() {
        if (!active) return
        active = false
        stopPresentation()
    }
}
