package vip.artpanda.android.projector

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Presentation-only state for the selected device's settings sheet. */
class WorkbenchSettingsController(
    private val session: String,
    private val currentAccount: () -> Boolean,
    private val onConfigure: (WorkbenchDevice) -> Unit,
    private val onDisconnect: (WorkbenchDevice) -> Unit,
    private val onDelete: (WorkbenchDevice) -> Unit,
) {
    private val mutable = MutableStateFlow(WorkbenchSettingsState())
    val state: StateFlow<WorkbenchSettingsState> = mutable.asStateFlow()
    private var input: WorkbenchSettingsInput? = null
    private var active = true

    /** Requires an active controller, the current account, and foreground, unblocked input for this session. */
    private fun owns(): Boolean {
        val current = input
        return active && currentAccount() && current != null &&
            current.accountSession == session && current.foreground && !current.blocked
    }

    /** Fails closed if the target changed identity or identifiable occupant. */
    private fun matches(target: WorkbenchSettingsTarget): Boolean {
        if (!owns() || target.accountSession != session) return false
        val current = input ?: return false
        // The selection must name exactly one device; duplicate names fail closed.
        val occupant = current.ui.devices.singleOrNull { it.name == current.ui.selectedName } ?: return false
        // A change in name, device ID or record identity makes the target stale.
        return occupant.name == target.device.name &&
            occupant.deviceId == target.device.deviceId &&
            occupant.record?.identity?.deviceId == target.device.record?.identity?.deviceId
    }

    /** The target still matches and the workbench is idle, and live when required. */
    private fun available(target: WorkbenchSettingsTarget, requiresLive: Boolean) =
        matches(target) && run {
            // Non-null here because matches returned true only with input set.
            val current = input!!
            !current.ui.busy && !current.ui.power.working &&
                (!requiresLive || current.ui.live)
        }

    /** Revalidates only an open or waiting sheet; it never recreates one. */
    fun update(value: WorkbenchSettingsInput) {
        if (!active) return
        // Stored before revalidation so later actions check against the newest frame.
        input = value
        // The open sheet takes precedence over a waiting target; with neither, nothing is
        // revalidated or created.
        val target = mutable.value.sheet ?: mutable.value.afterDismissal ?: return
        // A stale target closes everything instead of being refreshed.
        if (!matches(target)) dismiss()
        else mutable.value = mutable.value.copy(
            canConfigure = available(target, requiresLive = true),
            canForget = available(target, requiresLive = false),
            wifi = value.ui.wifiObservation,
        )
    }

    /** Opens one token for the single device named by the current selection. */
    fun open(): Boolean {
        val current = input ?: return false
        // Only one sheet at a time, and never while the workbench is busy.
        if (!owns() || mutable.value.presented || current.ui.busy) return false
        val selected = current.ui.devices.singleOrNull { it.name == current.ui.selectedName } ?: return false
        // A fresh random token per open makes actions carrying an older sheet's id fail.
        val target = WorkbenchSettingsTarget(UUID.randomUUID().toString(), session, selected)
        mutable.value = WorkbenchSettingsState(
            sheet = target,
            canConfigure = available(target, requiresLive = true),
            canForget = available(target, requiresLive = false),
            wifi = current.ui.wifiObservation,
        )
        return true
    }

    /** Closes the sheet and holds the target until its dismissal finishes. */
    fun configure(id: String): Boolean {
        val target = mutable.value.sheet ?: return false
        if (target.id != id || !available(target, requiresLive = true)) return false
        // The sheet closes, but the target is kept so finishDismissal can recheck it.
        mutable.value = WorkbenchSettingsState(afterDismissal = target)
        return true
    }

    /** Clears the waiting target and starts configuration if it is still available. */
    fun finishDismissal(id: String): Boolean {
        val target = mutable.value.afterDismissal ?: return false
        if (target.id != id) return false
        val configure = available(target, requiresLive = true)
        // State is cleared even when configuration is refused, so a stale waiting target never
        // lingers.
        dismiss()
        if (!configure) return false
        onConfigure(input!!.ui.selected!!)
        return true
    }

    /** Closes the sheet and disconnects the target device. */
    fun disconnect(id: String): Boolean {
        val target = mutable.value.sheet ?: return false
        if (target.id != id || !available(target, requiresLive = true)) return false
        // The sheet is closed before the disconnect callback runs.
        dismiss()
        onDisconnect(target.device)
        return true
    }

    /** Requests deletion of the selected device while the sheet stays open. */
    fun delete(id: String): Boolean {
        val target = mutable.value.sheet ?: return false
        // Unlike configure and disconnect, deletion needs an idle workbench but not a live one.
        if (target.id != id || !available(target, requiresLive = false)) return false
        onDelete(input!!.ui.selected!!)
        return true
    }

    fun dismiss() { mutable.value = WorkbenchSettingsState() }

    /** Drops the current input and closes any sheet. */
    fun stopPresentation() { input = null; dismiss() }

    /** Stops all further updates and drops all settings data. */
    fun deactivate() { active = false; stopPresentation() }
}
