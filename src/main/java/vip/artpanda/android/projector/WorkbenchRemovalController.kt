/*
 * Runs a confirm-then-delete flow for workbench devices for one account session, and publishes the
 * prompt, progress and error through a StateFlow. The host pushes fresh context through update.
 * request opens a prompt, confirm launches the removal in the scope, and cancel, stopPresentation
 * or deactivate end it. A revision counter ties each launched job to its start, so a job whose
 * token no longer matches neither reports errors nor resets shared state.
 */
package vip.artpanda.android.projector

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkbenchRemovalController(
    private val session: String,
    private val scope: CoroutineScope,
    private val currentAccount: suspend () -> Boolean,
    private val onConfirmed: suspend (WorkbenchDevice, suspend () -> Boolean) -> Unit,
    private val onBusyChanged: (Boolean) -> Unit = {}
) {
    private val mutable = MutableStateFlow(WorkbenchRemovalState())
    val state: StateFlow<WorkbenchRemovalState> = mutable.asStateFlow()
    private var context: WorkbenchRemovalContext? = null
    private var task: Job? = null
    // Incremented by every confirm and cancel; each job keeps the value from its launch as its
    // token.
    private var revision = 0L
    // Once false, update ignores input, and currentOwner and isCurrent both fail.
    private var active = true
    // Set once onConfirmed starts; while true, device identity checks are skipped and
    // stopPresentation leaves the job running.
    private var committing = false

    fun update(next: WorkbenchRemovalContext) {
        if (!active) return
        context = next
        state.value.prompt?.let { prompt ->
            if (!prompt.isCurrent()) dismissPrompt()
        }
        // A running removal stops when the session or foreground is lost, or, before committing,
        // when the device no longer matches the context.
        state.value.deleting?.let { device ->
            if (!currentOwner() || (!committing && !device.isCurrent(selectedOnly = false))) cancel()
        }
        if (next.accountSession != session || !next.foreground) {
            mutable.update { it.copy(error = null) }
        }
    }

    fun request(name: String, selectedOnly: Boolean = false) {
        val current = context ?: return
        if (state.value.busy || current.blocked) return
        // A name that matches no device, or several, opens no prompt.
        val device = current.devices.singleOrNull { it.name == name } ?: return
        if (!device.isCurrent(selectedOnly)) return
        // Each prompt gets a fresh random id, so confirm can reject a click meant for an older
        // prompt.
        mutable.value = state.value.copy(
            prompt = WorkbenchRemovalPrompt(UUID.randomUUID().toString(), device, selectedOnly),
            error = null
        )
    }

    fun dismissPrompt() = mutable.update { it.copy(prompt = null) }

    fun dismissError() = mutable.update { it.copy(error = null) }

    fun confirm(promptId: String) {
        val prompt = state.value.prompt ?: return
        if (prompt.id != promptId || state.value.busy) return
        // The prompt closes before the validity check, so a stale confirmation only dismisses the
        // dialog.
        dismissPrompt()
        val current = context
        if (current == null || current.blocked || !prompt.device.isCurrent(prompt.selectedOnly)) return
        val device = prompt.device
        val token = ++revision
        // Replacing the whole state also drops any earlier error.
        mutable.value = WorkbenchRemovalState(deleting = device, progress = "正在删除本地设备记录…")
        onBusyChanged(true)
        task = scope.launch {
            try {
                if (!accepts(device, token)) return@launch
                currentCoroutineContext().ensureActive()
                // Ownership is checked again after ensureActive, so it is verified just before
                // committing is set.
                if (!accepts(device, token)) return@launch
                committing = true
                // The callback reruns accepts with this token, so onConfirmed can tell between its
                // steps whether the removal still stands.
                onConfirmed(device) { accepts(device, token) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation is not reported as a failure.
                throw cause
            } catch (e: Exception) {
                if (accepts(device, token)) {
                    mutable.update { it.copy(error = "无法删除本地设备记录，请重试。") }
                }
            } finally {
                // Only the job matching the current revision resets state; after a cancel or a
                // newer confirm, that cleanup has already been done elsewhere.
                if (token == revision) {
                    task = null
                    committing = false
                    mutable.update { it.copy(deleting = null, progress = "") }
                    onBusyChanged(false)
                }
            }
        }
    }

    fun cancel() {
        revision += 1
        task?.cancel()
        task = null
        committing = false
        // Read before the reset so that onBusyChanged(false) is sent only if the state was busy.
        val wasBusy = state.value.busy
        mutable.update { it.copy(prompt = null, deleting = null, progress = "") }
        if (wasBusy) onBusyChanged(false)
    }

    fun stopPresentation() {
        // A committing removal goes on: its own first step (the Wi-Fi record going) can take the
        // workbench, and this host with it, off the screen.
        if (committing) return
        // Marking the context as background makes currentOwner false until the next update.
        context = context?.copy(foreground = false)
        cancel()
        dismissError()
    }

    fun deactivate() {
        active = false
        cancel()
        mutable.value = WorkbenchRemovalState()
        context = null
    }

    private suspend fun accepts(device: WorkbenchDevice, token: Long): Boolean {
        // Ownership is checked before and after the account callback; a lost account deactivates the controller.
        if (token != revision || !currentOwner() || (!committing && !device.isCurrent(selectedOnly = false))) {
            return false
        }
        val owner = currentAccount()
        if (token != revision || !currentOwner() || (!committing && !device.isCurrent(selectedOnly = false))) {
            return false
        }
        // The account answer leads to deactivation only if the token and context still hold after
        // the call.
        if (!owner) {
            deactivate()
            return false
        }
        return true
    }

    val canResumeObservation: Boolean get() = currentOwner()

    private fun currentOwner(): Boolean = active && context.let {
        it != null && it.accountSession == session && it.foreground
    }

    // For example, if the prompt holds device "A" with id 1 and the context now lists "A" with id
    // 2, the result is false. With selectedOnly, the selected name must also be this device's
    // name.
    private fun WorkbenchDevice.isCurrent(selectedOnly: Boolean): Boolean {
        val current = context ?: return false
        if (!active || !current.foreground || current.accountSession != session ||
            (selectedOnly && current.selectedName != name)
        ) {
            return false
        }
        val actual = current.devices.singleOrNull { it.name == name } ?: return false
        return actual.deviceId == deviceId &&
            actual.record?.identity?.deviceId == record?.identity?.deviceId
    }

    private fun WorkbenchRemovalPrompt.isCurrent(): Boolean = device.isCurrent(selectedOnly)
}
