/*
 * Decides which prompts a workbench screen may show and when confirming them may act. Prompts
 * cover switching device, connecting, waking the device and error messages, and they are published
 * through a StateFlow. Callers push every new input snapshot through update. That drops prompts
 * whose target no longer matches and stops wake observation when the device, the power context or
 * BLE changes. Request methods create a prompt only when the input is idle and nothing else is
 * presented. Confirm methods check the prompt id, clear the prompt, check it again against the
 * latest input, and only then call the injected callbacks. After deactivate, the instance is inert
 * for good.
 */
package vip.artpanda.android.projector

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The callbacks are the only side effects. choose selects a device by name. wake returns whether
 * observation started. stopWake is called with the same observerId that wake received.
 */
internal class WorkbenchInteractionController(
    private val session: String,
    private val currentAccount: () -> Boolean,
    private val prepareConnection: (String) -> Unit,
    private val choose: (String) -> Unit,
    private val wake: (PowerContext, String) -> Boolean,
    private val stopWake: (String) -> Unit,
    private val wakeStarted: () -> Unit = {},
) {
    private val mutable = MutableStateFlow(WorkbenchInteractionState())
    val state: StateFlow<WorkbenchInteractionState> = mutable.asStateFlow()
    // A random id for each controller, so wake and stopWake refer to the same observation.
    private val observerId = UUID.randomUUID().toString()
    // This is null before the first update and after deactivate. While it is null, every request
    // and confirm method returns false.
    private var input: WorkbenchInteractionInput? = null
    // Nothing sets this back to true, so deactivation is permanent.
    private var active = true

    fun update(value: WorkbenchInteractionInput) {
        if (!active) return
        val previous = input
        input = value
        // Unavailable input resets the whole state, which clears every prompt and any error.
        if (!isAvailableAt(value)) {
            stopObservation()
            mutable.value = WorkbenchInteractionState()
            return
        }
        // On the first update previous is null. The comparison is then null against the new name,
        // so this is true unless the new selectedName is also null.
        val deviceDropped = previous?.ui?.selectedName != value.ui.selectedName
        val powerContextChanged = previous?.powerContext != value.powerContext
        // stopObservation already clears the wake prompt, so pendingWake below is null whenever
        // this branch runs.
        if (deviceDropped || powerContextChanged || !value.ui.hasBle || value.ui.bluetoothPower == ObservedPower.RUNNING) {
            stopObservation()
        }
        // Keep only the prompts whose target is still present and valid for the new input.
        val current = mutable.value
        val pendingSwitch = current.switching?.takeIf { it.matches(value.ui) }
        val pendingConnection = current.connection?.takeIf { it.matches(value.ui) && !value.ui.live }
        val pendingDismissal = current.afterDismissal?.takeIf { it.matches(value.ui) && !value.ui.live }
        // The wake prompt survives only if these conditions from confirmWake still hold. Idle
        // state and selectedName are not checked here.
        val pendingWake = current.wake?.takeIf {
            targetFor(value.ui, it.target.name) == it.target && value.ui.hasBle &&
                value.powerContext == it.context && !value.ui.power.canShutDown
        }
        mutable.value = current.copy(
            switching = pendingSwitch,
            connection = pendingConnection,
            afterDismissal = pendingDismissal,
            wake = pendingWake,
        )
    }

    fun requestSwitch(name: String): Boolean {
        val next = input ?: return false
        // A request fails while another prompt is presented or a connection prompt is waiting for
        // its dismissal to finish.
        if (!isIdleAt(next) || state.value.presented || state.value.afterDismissal != null) return false
        // Example: with "A" selected, requestSwitch("A") fails, and so does a name missing from
        // ui.devices.
        val target = targetFor(next.ui, name)?.takeIf {
            it.name != next.ui.selectedName
        } ?: return false
        mutable.value = state.value.copy(
            switching = WorkbenchTargetPrompt(target = target, selectedName = next.ui.selectedName),
        )
        return true
    }

    fun confirmSwitch(id: String): Boolean {
        val current = state.value.switching ?: return false
        if (current.id != id) return false
        // The prompt is cleared before the check, so a stale confirmation still consumes it.
        mutable.value = state.value.copy(switching = null)
        if (!isCurrentAt(current, input?.ui)) return false
        stopObservation()
        choose(current.target.name)
        return true
    }

    fun performPrimary(
        displayed: WorkbenchUiState,
        configureWifi: (WorkbenchDevice) -> Unit,
        project: () -> Unit,
        rereadWifi: () -> Unit = {},
    ): Boolean {
        val next = input ?: return false
        if (!isIdleAt(next) || state.value.presented || state.value.afterDismissal != null) return false
        val ui = next.ui
        val selected = ui.selected ?: return false
        // This acts only if the displayed state the user saw still agrees with the latest input.
        // Selected target and primary action must both match, so an outdated tap does nothing.
        if (!ui.canProject || !displayed.canProject ||
            !WorkbenchTarget(selected.name, selected.deviceId).matches(displayed.selected) ||
            ui.primaryAction != displayed.primaryAction
        ) return false
        when (ui.primaryAction) {
            // Only this branch can return false after the guards. The other actions always report
            // true.
            WorkbenchPrimaryAction.CONNECT_DEVICE -> return requestConnection()
            WorkbenchPrimaryAction.CONFIGURE_WIFI -> configureWifi(selected)
            WorkbenchPrimaryAction.CHECK_WIFI -> rereadWifi()
            WorkbenchPrimaryAction.PROJECT -> project()
        }
        return true
    }

    fun requestConnection(): Boolean {
        val next = input ?: return false
        if (!isIdleAt(next) || next.ui.live || state.value.presented || state.value.afterDismissal != null) {
            return false
        }
        val target = targetFor(next.ui, next.ui.selectedName) ?: return false
        // input is read again after the callback. If the input changes during prepareConnection,
        // for example through a nested update, the prompt is cancelled.
        prepareConnection(target.name)
        if (!isIdleAt(input) || input?.ui?.selectedName != target.name) return false
        mutable.value = state.value.copy(
            connection = WorkbenchTargetPrompt(target = target, selectedName = target.name),
        )
        return true
    }

    fun confirmConnection(id: String): Boolean {
        val current = state.value.connection ?: return false
        if (current.id != id) return false
        if (!isCurrentAt(current, input?.ui)) {
            mutable.value = state.value.copy(connection = null)
            return false
        }
        if (input?.ui?.live == true) {
            mutable.value = state.value.copy(connection = null)
            return false
        }
        // The prompt moves to afterDismissal. choose runs only when finishConnectionDismissal is
        // called with the same id.
        mutable.value = state.value.copy(connection = null, afterDismissal = current)
        return true
    }

    fun finishConnectionDismissal(id: String): Boolean {
        val current = state.value.afterDismissal ?: return false
        if (current.id != id) return false
        mutable.value = state.value.copy(afterDismissal = null)
        // afterDismissal is cleared first, so this id cannot be used twice even when the check
        // fails.
        if (!isCurrentAt(current, input?.ui) || input?.ui?.live == true) return false
        choose(current.target.name)
        return true
    }

    fun requestWake(): Boolean {
        val next = input ?: return false
        if (!isIdleAt(next) || state.value.presented || state.value.afterDismissal != null) return false
        if (next.ui.bluetoothPolling) return false
        val target = targetFor(next.ui, next.ui.selectedName) ?: return false
        if (next.ui.power.canShutDown) return false
        val context = next.powerContext
        // Only this failure sets an error. The earlier guards return false silently. The session
        // of the power context must match this controller's session.
        if (!next.ui.hasBle || context == null || context.accountSession != session) {
            mutable.value = state.value.copy(
                error = "当前蓝牙连接不可用或正在处理其他操作，请连接设备后重试。",
            )
            return false
        }
        mutable.value = state.value.copy(wake = WorkbenchWakePrompt(target = target, context = context))
        return true
    }

    fun explainWifiRequiredForShutdown(): Boolean {
        if (!isIdleAt(input ?: return false) || state.value.presented) return false
        val ui = input?.ui ?: return false
        // The message is shown only when there is no LAN and the device reports that it can shut
        // down.
        if (ui.hasLan || !ui.power.canShutDown) return false
        mutable.value = state.value.copy(error = "此功能只有连接 Wi-Fi 后才能使用。")
        return true
    }

    fun confirmWake(id: String): Boolean {
        val current = state.value.wake ?: return false
        if (current.id != id) return false
        mutable.value = state.value.copy(wake = null)
        val next = input
        // The latest input is checked again against the snapshot taken when the prompt was made.
        val accepted = next != null && isIdleAt(next) &&
            next.ui.selectedName == current.target.name &&
            targetFor(next.ui, current.target.name) == current.target &&
            next.ui.hasBle &&
            next.powerContext == current.context &&
            !next.ui.power.canShutDown
        // wake is called only when accepted is true. A failed check and a refused wake lead to the
        // same error.
        if (accepted && wake(current.context, observerId)) {
            mutable.value = state.value.copy(observingWake = true)
            wakeStarted()
            return true
        }
        mutable.value = state.value.copy(error = "设备状态或蓝牙连接已变化，请重新确认后重试。")
        return false
    }

    // Wake observation is not stopped here, so observingWake keeps its value.
    fun dismiss() {
        mutable.value = state.value.copy(
            switching = null,
            connection = null,
            afterDismissal = null,
            wake = null,
            error = null,
        )
    }

    fun stopPresentation() {
        stopObservation()
        // With foreground false, isAvailableAt fails until an update brings foreground input
        // again.
        input = input?.copy(foreground = false)
        mutable.value = WorkbenchInteractionState()
    }

    fun deactivate() {
        active = false
        stopPresentation()
        input = null
    }

    private fun stopObservation() {
        // stopWake is called only if a wake actually started.
        if (state.value.observingWake) stopWake(observerId)
        mutable.value = state.value.copy(wake = null, observingWake = false)
    }

    private fun isAvailableAt(request: WorkbenchInteractionInput?): Boolean {
        val value = request ?: return false
        // currentAccount is called on every check, so an account change takes effect without an
        // update.
        return active && currentAccount() && value.accountSession == session &&
            value.foreground && !value.blocked
    }

    private fun isIdleAt(request: WorkbenchInteractionInput?): Boolean {
        val value = request ?: return false
        return isAvailableAt(value) && !value.ui.busy && !value.ui.power.working
    }

    // If several devices share a name, the first one in the list wins.
    private fun targetFor(ui: WorkbenchUiState, name: String): WorkbenchTarget? =
        ui.devices.firstOrNull { it.name == name }?.let {
            WorkbenchTarget(it.name, it.deviceId)
        }

    private fun isCurrentAt(
        prompt: WorkbenchTargetPrompt,
        ui: WorkbenchUiState?,
    ): Boolean {
        val value = ui ?: return false
        // The idle check always uses the stored input, while the match uses ui. Every caller
        // passes input?.ui.
        return isIdleAt(input) &&
            prompt.selectedName == value.selectedName &&
            targetFor(value, prompt.target.name) == prompt.target
    }

    // A prompt stays valid only while the same name is selected and that name still resolves to
    // the same target.
    private fun WorkbenchTargetPrompt.matches(ui: WorkbenchUiState): Boolean =
        selectedName == ui.selectedName && targetFor(ui, target.name) == target
}
