/*
 * Tracks the projector power state for the selected workbench observation and publishes it as a
 * StateFlow. It polls over the LAN and can run a confirmed shutdown. Callers pass selection
 * changes to update and foreground changes to applicationPresentation, and both can restart a
 * polling coroutine that writes proof, power and router status into the state every five seconds.
 * Shutdown takes two steps: requestShutdown issues a prompt with a random id, and confirmShutdown
 * launches the operation only for that id. Two revision counters let a stale polling loop or
 * shutdown job detect that it was superseded.
 */
package vip.artpanda.android.projector

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WorkbenchPowerController(
    private val session: String,
    private val scope: CoroutineScope,
    private val operations: LanPowerOperations,
    private val currentAccount: suspend () -> Boolean,
    private val prepareBluetooth: suspend (String) -> Unit,
    private val onVerifiedWifi: (WifiDeviceRecord) -> Unit = {}
) {
    private val mutable = MutableStateFlow(WorkbenchPowerState())
    val state: StateFlow<WorkbenchPowerState> = mutable.asStateFlow()
    // Cleared only by deactivate and never set back, so after deactivation update, startReads,
    // requestShutdown and confirmShutdown refuse to act.
    private var active = true
    private var appForeground = true
    private var polling: Job? = null
    // Bumped by stopReads; a polling loop captures the value at launch and stops as soon as it no
    // longer matches, even before its cancellation lands.
    private var readRevision = 0L
    private var shutdown: Job? = null
    // Bumped on each confirmed shutdown and by cancelShutdown, so an older shutdown job fails
    // acceptsOperation and skips its finally cleanup.
    private var operationRevision = 0L

    fun applicationPresentation(foreground: Boolean) {
        // Status reads and shutdown operations only run while the app is in the foreground.
        if (!active || appForeground == foreground) return
        appForeground = foreground
        if (!foreground) {
            stopReads()
            cancelShutdown()
            // Backgrounding drops the proof and shows power as unknown, since no polling runs to
            // keep it current.
            mutable.value = state.value.copy(
                proofSource = null,
                proof = null,
                power = ProjectorPowerDisplay.UNKNOWN,
                routerOnline = false
            )
        } else {
            startReads()
        }
    }

    // Checks the cheap conditions first, then asks currentAccount, which suspends; a false answer
    // deactivates the whole controller rather than only rejecting this read.
    private suspend fun accepts(key: WorkbenchObservation): Boolean {
        if (!active || !appForeground || key.accountSession != session || !key.active ||
            state.value.observation != key) return false
        val owner = currentAccount()
        // The state may have changed while the account was being checked.
        if (!active || !appForeground || state.value.observation != key) return false
        if (!owner) {
            deactivate()
            return false
        }
        return true
    }

    // Unlike accepts, this compares only the target through sameTarget, so a new observation for
    // the same device keeps a running shutdown valid.
    private suspend fun acceptsOperation(key: WorkbenchObservation, token: Long): Boolean {
        val current = state.value.observation
        if (!active || !appForeground || token != operationRevision || current?.active != true ||
            key.accountSession != session || !current.sameTarget(key)) return false
        val owner = currentAccount()
        // The state may have changed while the account was being checked.
        if (!active || !appForeground || token != operationRevision ||
            state.value.observation?.active != true ||
            state.value.observation?.sameTarget(key) != true) return false
        if (!owner) {
            deactivate()
            return false
        }
        return true
    }

    // An identical observation is ignored; any other one restarts polling. Example: the same
    // target with a different record fails samePolicy, so the proof is dropped and power becomes
    // UNKNOWN, while shutdownRequested and message are kept.
    fun update(key: WorkbenchObservation) {
        if (!active || key == state.value.observation) return
        val old = state.value.observation
        val deviceChanged = !key.sameTarget(old)
        stopReads()
        // cancelShutdown runs before previous is read, so its cleared prompt and shuttingDown flag
        // are the values copied below.
        if (deviceChanged || !key.active || key.accountSession != session) cancelShutdown()
        val previous = state.value
        // The last proof is kept only while the same account, target and record stay selected.
        val samePolicy = appForeground && key.accountSession == session &&
            key.sameTarget(previous.proofSource) && key.record != null &&
            key.record == previous.proofSource?.record
        mutable.value = previous.copy(
            observation = key,
            proofSource = if (samePolicy) previous.proofSource else null,
            proof = if (samePolicy) previous.proof else null,
            power = if (samePolicy) previous.power else ProjectorPowerDisplay.UNKNOWN,
            routerOnline = samePolicy && previous.routerOnline,
            prompt = if (deviceChanged || !key.active) null else previous.prompt,
            shutdownRequested = previous.shutdownRequested && !deviceChanged,
            shutdownReachable = if (deviceChanged) null else previous.shutdownReachable,
            message = if (deviceChanged) null else previous.message,
            reportedSsid = previous.reportedSsid
        )
        startReads()
    }

    private fun stopReads() {
        readRevision++
        polling?.cancel()
        polling = null
    }

    // Requires a record, no sheetId and no shutdown in progress; stopReads bumps readRevision so
    // any loop already running exits before the new one starts.
    private fun startReads() {
        val key = state.value.observation ?: return
        val record = key.record ?: return
        if (!active || !appForeground || !key.active || key.accountSession != session || key.sheetId != null || state.value.shuttingDown) return
        stopReads()
        val generation = readRevision
        polling = scope.launch {
            // accepts is checked before each read, after it returns and after a failure, because
            // the selection or account can change during any suspension.
            while (isActive && generation == readRevision && accepts(key)) {
                try {
                    // The lambda lets inspectPower ask mid-read whether this loop is still
                    // current.
                    val result = operations.inspectPower(record) { generation == readRevision && accepts(key) }
                    if (generation != readRevision || !accepts(key)) break
                    // A reply from a different device goes through the generic catch below, which
                    // clears the proof like any failed read.
                    if (!result.record.identity.matches(record.identity.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
                    mutable.value = mutable.value.copy(
                        proofSource = key,
                        proof = result.record,
                        power = ProjectorPowerDisplay.readback(true, result.ready),
                        routerOnline = result.routerOnline,
                        shutdownReachable = if (mutable.value.shutdownRequested) true else null,
                        reportedSsid = result.reportedSsid
                    )
                    // A verified router record is passed on only while no shutdown has been
                    // requested.
                    if (!mutable.value.shutdownRequested) result.verifiedRouterRecord?.let(onVerifiedWifi)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    if (generation != readRevision || !accepts(key)) break
                    // After a requested shutdown, a failed read sets shutdownReachable to false,
                    // recording that the device stopped answering.
                    mutable.value = mutable.value.copy(
                        proofSource = null,
                        proof = null,
                        power = ProjectorPowerDisplay.UNKNOWN,
                        routerOnline = false,
                        shutdownReachable = if (mutable.value.shutdownRequested) false else null
                    )
                }
                // The five-second pause also follows a failure.
                delay(5_000)
            }
        }
    }

    // Returns null unless the state shows the projector running on a LAN; the prompt captures the
    // current proof so confirmShutdown can check it against the selected device.
    fun requestShutdown(): WorkbenchShutdownPrompt? {
        val current = state.value
        if (!active || !current.hasLan || current.shuttingDown ||
            current.display(false, ObservedPower.UNKNOWN) != ProjectorPowerDisplay.RUNNING) return null
        val prompt = WorkbenchShutdownPrompt(UUID.randomUUID().toString(), current.observation!!.selectedName, current.proof!!)
        mutable.value = current.copy(prompt = prompt, message = null)
        return prompt
    }

    fun dismissPrompt() { mutable.value = mutable.value.copy(prompt = null) }
    fun dismissMessage() { mutable.value = mutable.value.copy(message = null) }

    fun confirmShutdown(promptId: String): Boolean {
        val current = state.value
        // Only the latest prompt matches, since each request replaces it with a fresh random id.
        val prompt = current.prompt?.takeIf { it.id == promptId } ?: return false
        val key = current.observation ?: return false
        // The prompt is cleared before any validation, so a rejected confirmation cannot be
        // retried with the same id.
        mutable.value = current.copy(prompt = null)
        if (!active || current.shuttingDown || !key.active || key.accountSession != session ||
            !prompt.record.identity.matches(key.record?.identity?.deviceId.orEmpty())) return false
        if (!current.hasLan) { mutable.value = mutable.value.copy(message = "此功能只有连接 Wi-Fi 后才能使用。"); return false }
        mutable.value = mutable.value.copy(shuttingDown = true, shutdownReachable = null, prompt = null, message = null)
        // Polling stops for the duration of the shutdown; the finally block restarts it.
        stopReads()
        operationRevision++
        val operationToken = operationRevision
        shutdown = scope.launch {
            try {
                if (!acceptsOperation(key, operationToken)) return@launch
                // The 60-second limit bounds the whole operation, including any Bluetooth
                // preparation done through prepareBluetooth.
                val result = withTimeout(60_000) { operations.shutdown(prompt.record, { acceptsOperation(key, operationToken) }, prepareBluetooth) }
                if (acceptsOperation(key, operationToken)) mutable.value = mutable.value.copy(
                    proofSource = null,
                    proof = null,
                    power = ProjectorPowerDisplay.SHUTDOWN_REQUESTED,
                    routerOnline = false,
                    shutdownRequested = true,
                    message = if (result == ShutdownResult.UNCONFIRMED) "关机结果暂未确认，请查看设备状态。" else null
                )
            } catch (_: TimeoutCancellationException) {
                // This catch must come before the CancellationException one, because a timeout is
                // a cancellation subtype and would otherwise be rethrown; only the token is
                // checked here, not the account.
                if (operationToken == operationRevision) {
                    // The command may already have been sent, so it is not resent automatically.
                    mutable.update {
                        it.copy(proofSource = null, proof = null, power = ProjectorPowerDisplay.UNKNOWN, routerOnline = false,
                            message = "关机操作超时，已停止等待，未自动重发指令，请确认设备状态。")
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation from cancelShutdown is rethrown, and its bumped token makes the
                // finally block skip cleanup.
                throw exception
            } catch (exception: Exception) {
                if (acceptsOperation(key, operationToken))
                    // LanException messages are shown as they are; other failures get generic
                    // text.
                    mutable.value = mutable.value.copy(message = (exception as? LanException)?.message ?: "关机未完成，请稍后重试。")
            } finally {
                // Only the current operation resets shuttingDown and resumes polling; a superseded
                // one leaves the state to whatever replaced it.
                if (operationToken == operationRevision) {
                    shutdown = null
                    mutable.value = mutable.value.copy(shuttingDown = false)
                    startReads()
                }
            }
        }
        return true
    }

    private fun cancelShutdown() {
        operationRevision++
        shutdown?.cancel()
        shutdown = null
        // Also clears the prompt, so a selection change or backgrounding drops any pending
        // confirmation.
        mutable.value = mutable.value.copy(shuttingDown = false, prompt = null)
    }

    fun refresh() {
        if (!state.value.shuttingDown) startReads()
    }

    // Clears the shutdown flags so a wake attempt shows fresh readbacks, then restarts polling
    // unless a shutdown is still running.
    fun explicitWakeStarted() {
        mutable.value = mutable.value.copy(shutdownRequested = false, shutdownReachable = null, prompt = null, message = null)
        refresh()
    }

    fun deactivate() {
        active = false
        stopReads()
        cancelShutdown()
        // Replaces the state with a default instance after the work is cancelled, so collectors no
        // longer see the last device's data.
        mutable.value = WorkbenchPowerState()
    }
}
