/*
 * Tracks firmware version and update availability for one project owner's projector target, and
 * starts upgrades through the installer. At construction two collectors start: one resets the
 * state when the target changes and re-checks if the view is presented, and the other mirrors
 * installer progress into the state. check() reads the device, then queries the release service,
 * and throws away results from any check that a newer request has replaced. Public calls do
 * nothing unless the controller is open and its owner is the current owner; close() stops all work
 * and clears the state.
 */
package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

class FirmwareProfileController(
    parent: CoroutineScope,
    private val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    targets: Flow<FirmwareProfileTarget?>,
    internal val installer: FirmwareInstaller,
    internal val readDevice: suspend (WifiDeviceRecord, () -> Unit) -> FirmwareDevice,
    internal val checkRelease: suspend (FirmwareDevice) -> FirmwareAvailability
) : Closeable {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops this scope,
     * but a failed check coroutine does not cancel the collectors or the parent.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    internal val mutable = MutableStateFlow(FirmwareProfileState())
    val state: StateFlow<FirmwareProfileState> = mutable.asStateFlow()
    private var active = true
    /**
     * Set while the profile is shown; automatic checks run only while it is true.
     */
    private var presented = false
    /**
     * Limits automatic checking to once per presentation; it is cleared when the profile is hidden
     * or the target changes.
     */
    private var checkedThisVisit = false
    // Identifies the latest check; results of superseded checks are discarded.
    private var requestId = UUID.randomUUID()
    internal var checkTask: Job? = null

    init {
        scope.launch {
            targets.distinctUntilChanged().collect { target ->
                if (!current()) return@collect
                // An invalid record counts as no target, so two different invalid targets both map
                // to null and cause no reset.
                val safeTarget = target?.takeIf { it.record.valid }
                if (mutable.value.target != safeTarget) {
                    cancelCheck()
                    checkedThisVisit = false
                    // Builds a fresh state, dropping the old device, version and results, but
                    // keeps the installer's current progress.
                    mutable.value = FirmwareProfileState(
                        target = safeTarget,
                        upgrade = installer.state.value
                    )
                    if (presented) ensureChecked()
                }
            }
        }
        scope.launch {
            installer.state.collect { upgrade ->
                if (!current()) return@collect
                mutable.update { state ->
                    val capturedDevice = upgrade.latestDevice?.takeIf { it.firmware.identity.matches(state.target?.record?.identity?.deviceId.orEmpty()) }
                    // After a finished upgrade of the device this target identifies, the new
                    // firmware is shown as current without a new network check.
                    if (upgrade.phase is FirmwareUpgradePhase.Completed && capturedDevice != null) {
                        state.copy(
                            version = capturedDevice.firmware,
                            device = capturedDevice,
                            checked = true,
                            server = FirmwareAvailability.Current(capturedDevice.firmware.version),
                            readError = null,
                            checkError = null,
                            wifiRequired = false,
                            upgrade = upgrade
                        )
                    } else {
                        state.copy(upgrade = upgrade)
                    }
                }
            }
        }
    }

    internal fun current() = active && currentOwner() == owner

    fun present(value: Boolean) {
        // Repeating the same value does nothing, so a second present(true) call does not trigger a
        // second check.
        if (!current() || presented == value) return
        presented = value
        if (value) ensureChecked() else {
            checkedThisVisit = false
            cancelCheck()
        }
    }

    fun ensureChecked() {
        if (presented && current() && !checkedThisVisit) {
            checkedThisVisit = true
            check()
        }
    }

    fun check(): Job? {
        // Returns null, starting nothing, while a check or an installer operation is already
        // running.
        if (!current() || !presented || state.value.checking || installer.state.value.phase.busy) return null
        cancelCheck()
        val id = UUID.randomUUID()
        requestId = id
        val target = state.value.target
        mutable.update {
            // Clears earlier results before the new read; reading is set only when there is a
            // target to read.
            it.copy(device = null, reading = target != null, checking = true, checked = false, server = null, readError = null, checkError = null, wifiRequired = false)
        }
        // Starting lazily lets checkTask be assigned before the body runs, so the finally block
        // always clears the right task, even on an immediate dispatcher.
        val task = scope.launch(start = CoroutineStart.LAZY) {
            try {
                if (target == null) {
                    mutable.update { it.copy(wifiRequired = true) }
                    return@launch
                }
                // Given to readDevice so a long read can stop early; it fails when the controller
                // is closed, the owner changes, a newer check starts or the target changes.
                fun guard() {
                    if (!current() || requestId != id || state.value.target != target) throw FirmwareException(FirmwareError.DEVICE_CHANGED)
                }
                val device = readDevice(target.record, ::guard)
                // A cancelled check stops here instead of writing results after its suspending
                // call returns.
                currentCoroutineContext().ensureActive()
                guard()
                if (!device.firmware.identity.matches(target.record.identity.deviceId)) throw FirmwareException(FirmwareError.DEVICE_CHANGED)
                mutable.update { it.copy(version = device.firmware, device = device, reading = false) }
                // An offline device skips the release query and reports that Wi-Fi is needed.
                if (!device.networkOnline) {
                    mutable.update { it.copy(wifiRequired = true) }
                    return@launch
                }
                val server = checkRelease(device)
                currentCoroutineContext().ensureActive()
                guard()
                mutable.update { it.copy(checked = true, server = server) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not recorded as a failed check.
                throw error
            } catch (error: Exception) {
                if (current() && requestId == id) mutable.update { it.failed(error) }
            } finally {
                // Only the latest request clears the busy flags; a replaced task leaves them to
                // the newer check.
                if (requestId == id) {
                    mutable.update { it.copy(reading = false, checking = false) }
                    checkTask = null
                }
            }
        }
        checkTask = task
        task.start()
        return task
    }

    fun upgrade(): Job? {
        if (!current() || !presented || state.value.checking || installer.state.value.phase.busy) return null
        val snapshot = state.value
        val target = snapshot.target ?: return null
        // An upgrade needs a device from a finished check and a release the server reported as
        // available.
        val release = (snapshot.server as? FirmwareAvailability.Available)?.release ?: return null
        val device = snapshot.device ?: return null
        if (!snapshot.hasUpdate) return null
        // Cancels any check first so a late check result cannot overwrite state during the
        // install.
        cancelCheck()
        return installer.start(device, release, target.record)
    }

    /**
     * Maps failures to messages: transport and route errors drop the device and ask for Wi-Fi, a
     * changed connection asks the user to reconnect, and unknown exceptions use the service error
     * text.
     */
    internal fun FirmwareProfileState.failed(error: Exception) = when (error) {
        is FirmwareException -> copy(checkError = error.message, readError = error.message.takeIf { error.kind == FirmwareError.NOT_REPORTED }, wifiRequired = error.kind == FirmwareError.WIFI_REQUIRED)
        is LanException -> when (error.kind) {
            LanError.TRANSPORT, LanError.ROUTE_UNAVAILABLE, LanError.HOTSPOT_NOT_CONNECTED -> copy(device = null, wifiRequired = true)
            LanError.IDENTITY_MISMATCH, LanError.TARGET_CHANGED -> copy(checkError = "设备连接已变化，请重新连接后检查。")
            else -> copy(checkError = "暂时无法确认设备升级条件，请重新检查。")
        }
        else -> copy(checkError = FirmwareError.SERVICE.description)
    }

    internal fun cancelCheck() {
        // A new requestId makes a running task's guard throw and stops its finally block from
        // touching the state.
        requestId = UUID.randomUUID()
        checkTask?.cancel()
        checkTask = null
        mutable.update { it.copy(reading = false, checking = false) }
    }

    override fun close() {
        // Marks the controller inactive first, so collectors and in-flight tasks stop writing
        // before the state is reset.
        active = false
        cancelCheck()
        scope.cancel()
        mutable.value = FirmwareProfileState()
    }
}
