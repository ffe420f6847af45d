/*
 * Runs at most one firmware upgrade at a time for the selected Wi-Fi device on behalf of a fixed
 * project owner, and publishes its progress as a StateFlow of UI state. start checks the owner,
 * the device selection and that no task is active, then run launches a job whose engine effects
 * are wrapped in selection checks. Each run gets a fresh UUID in operationId, and phase reports
 * and cleanup apply only while that id is current. close permanently deactivates the controller
 * and resets the state.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

class FirmwareUpgradeController(
    parent: CoroutineScope,
    private val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val selectedId: () -> String?,
    private val store: FirmwareUpgradeSession,
    private val effects: (WifiDeviceRecord, () -> Unit) -> FirmwareUpgradeEngine.Effects,
    private val reserveWrites: suspend (suspend () -> Unit) -> Unit = { it() }
) : FirmwareInstaller, Closeable {
    // Volatile because it is read and written both by callers and inside the launched job and its
    // effect callbacks; null means no operation is current.
    @Volatile
    private var operationId: UUID? = null
    private var task: Job? = null
    // A SupervisorJob parented to the parent's Job keeps a failed upgrade from cancelling the
    // parent, while cancelling the parent or calling close still cancels the upgrade.
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val engine = FirmwareUpgradeEngine(store)
    private val mutable = MutableStateFlow(FirmwareUpgradeUiState())
    override val state: StateFlow<FirmwareUpgradeUiState> = mutable.asStateFlow()
    @Volatile
    private var active = true

    // Becomes false once close runs or another owner becomes current.
    private fun current() =
        active && currentOwner() == owner

    // The DEVICE_CHANGED exception thrown here is caught in run and reported as a Failed phase.
    private fun requireCurrent(record: WifiDeviceRecord) {
        if (!current() || selectedId() != record.identity.deviceId) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    // Returns null with no side effects when any check fails, for example while a previous task is
    // still active or when the firmware identity does not match the record's device id.
    override fun start(
        device: FirmwareDevice,
        release: FirmwareRelease,
        record: WifiDeviceRecord
    ): Job? =
        if (
            current() &&
            task?.isActive != true &&
            selectedId() == record.identity.deviceId &&
            device.firmware.identity.matches(record.identity.deviceId)
        ) {
            run(record) { value, id, effects ->
                reserveWrites {
                    value.install(device, release, owner.account, id, effects)
                }
            }
        } else {
            null
        }

    private fun run(
        record: WifiDeviceRecord,
        operation: suspend (
            FirmwareUpgradeEngine,
            UUID,
            FirmwareUpgradeEngine.Effects
        ) -> Unit
    ): Job {
        // The id is set before launch, so from here on reports from older jobs fail the id check
        // in receive.
        val id = UUID.randomUUID()
        operationId = id
        mutable.update { value ->
            value.copy(phase = FirmwareUpgradePhase.Checking, latestDevice = null)
        }
        // A lazy start guarantees that task holds this job before its body, including the finally
        // that clears task, can run.
        val next = scope.launch(start = CoroutineStart.LAZY) {
            try {
                requireCurrent(record)
                val source = effects(record) {
                    requireCurrent(record)
                }
                // Every effect re-checks that the same owner and device are still selected before and after it runs.
                val guarded = source.copy(
                    readDevice = {
                        requireCurrent(record)
                        source.readDevice().also { device ->
                            currentCoroutineContext().ensureActive()
                            requireCurrent(record)
                            // Only the current operation publishes the freshly read device.
                            if (operationId == id) {
                                mutable.update { it.copy(latestDevice = device) }
                            }
                        }
                    },
                    checkRelease = {
                        requireCurrent(record)
                        source.checkRelease(it).also {
                            currentCoroutineContext().ensureActive()
                            requireCurrent(record)
                        }
                    },
                    download = { value, progress ->
                        requireCurrent(record)
                        source.download(value, progress).also {
                            currentCoroutineContext().ensureActive()
                            requireCurrent(record)
                        }
                    },
                    validate = { bytes, value, ssid ->
                        requireCurrent(record)
                        source.validate(bytes, value, ssid)
                        currentCoroutineContext().ensureActive()
                        requireCurrent(record)
                    },
                    upload = { bytes, ssid, progress ->
                        requireCurrent(record)
                        source.upload(bytes, ssid, progress)
                        currentCoroutineContext().ensureActive()
                        requireCurrent(record)
                    },
                    report = { receive(it, id) }
                )
                operation(engine, id, guarded)
            } catch (error: Exception) {
                // Coroutine cancellation also lands here, because CancellationException is an
                // Exception, and it gets its own message. receive drops the Failed phase if the
                // controller was closed or a newer run replaced this id.
                receive(
                    FirmwareUpgradePhase.Failed(
                        when (error) {
                            is BleBusyException -> FirmwareUpgradeFailure.NOT_READY.description
                            is FirmwareUpgradeException -> error.kind.description
                            is CancellationException -> "升级已停止，尚未向设备发送固件。"
                            else -> "暂时无法完成升级，请重新检查。"
                        }
                    ),
                    id
                )
            } finally {
                // Clears only if no newer run has taken over, so a finishing old job cannot clear
                // a newer task.
                if (operationId == id) {
                    operationId = null
                    task = null
                }
            }
        }
        task = next
        next.start()
        return next
    }

    private fun receive(
        value: FirmwareUpgradePhase,
        id: UUID
    ) {
        // Drops reports from superseded operations, after close, or after an owner change.
        if (current() && operationId == id) {
            mutable.update { it.copy(phase = value) }
        }
    }

    override fun close() {
        // Clearing active and operationId first stops in-flight callbacks from publishing before
        // the job and scope are cancelled; after this, start always returns null.
        active = false
        operationId = null
        task?.cancel()
        task = null
        scope.cancel()
        // The reset cannot be overwritten afterwards, because receive now rejects every report.
        mutable.value = FirmwareUpgradeUiState()
    }
}
