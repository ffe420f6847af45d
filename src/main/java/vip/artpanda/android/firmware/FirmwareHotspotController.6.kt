package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.DeviceInfo

/**
 * Drives a firmware check for the target held in [state]. Once closed, it does not start again.
 */
class FirmwareHotspotController(
    private val effects: Effects,
    private val current: () -> Boolean,
) : Closeable {
    private val mutable = MutableStateFlow(FirmwareHotspotState())
    val state: StateFlow<FirmwareHotspotState> = mutable.asStateFlow()
    /**
     * With a SupervisorJob, one failed run does not cancel the scope or later runs.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
    private var task: Job? = null
    private var probe: Job? = null
    private var revision = 0L
    private var active = false
    private var restarting = false
    private var submittedTarget: FirmwareHotspotTarget? = null
    private var resetDeviceOnRestart = false
    private var permission: CompletableDeferred<Unit>? = null

    /**
     * Raises a new permission request in the state and waits up to 90 seconds
     * for [permissionsReturned].
     */
    suspend fun awaitPermissions() {
        val wait = CompletableDeferred<Unit>()
        permission = wait
        // A counter rather than a flag, so each request is a new StateFlow value even if an
        // earlier one is still showing.
        mutable.update { it.copy(permissionRequest = it.permissionRequest + 1) }
        try {
            // On timeout this throws TimeoutCancellationException to the caller, and the finally
            // block still clears the pending wait.
            withTimeout(90_000L) { wait.await() }
        } finally {
            permission = null
        }
    }

    fun permissionsReturned() {
        // Does nothing when no wait is pending or it has already completed.
        permission?.complete(Unit)
    }

    fun start(): Job? {
        val target = state.value.target ?: return null
        // Only one run at a time, and none while closed, not current or restarting.
        if (!active || !current() || restarting || task?.isActive == true) return null
        if (state.value.versionCheckOnly) return null
        if (state.value.phase == FirmwareUpgradePhase.Submitted) return null
        submittedTarget = null
        resetDeviceOnRestart = false
        val previousProbe = probe
        previousProbe?.cancel()
        // close() bumps revision, so this token stops matching once the controller is closed.
        val token = revision
        val operation = UUID.randomUUID()

        fun guard() {
            check(target, token)
        }

        fun report(phase: FirmwareUpgradePhase) {
            guard()
            mutable.update { it.copy(phase = phase, busy = true) }
        }

        // Published before launch so observers see busy at once, even before the coroutine runs.
        mutable.update { it.copy(phase = FirmwareUpgradePhase.Checking, busy = true) }
        // Started lazily so task is assigned before the body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Waits for the cancelled probe to finish, so it cannot write state after this run
            // begins.
            previousProbe?.join()
            guard()
            effects.trace("firmware check $operation")
            report(FirmwareUpgradePhase.Checking)
        }
        task = job
        job.start()
        return job
    }

    override fun close() {
        active = false
        revision += 1L
        probe?.cancel()
        task?.cancel()
        // Wakes a pending awaitPermissions with CancellationException instead of leaving it to
        // time out.
        permission?.cancel()
        scope.cancel()
    }

    class Effects(
        val readBle: suspend (address: String) -> DeviceInfo?,
        val readNetwork: suspend (device: DeviceInfo) -> FirmwareDeviceNetwork?,
        val phoneWifi: () -> ProjectionWifiSnapshot,
        val networkChanges: Flow<Unit>,
        val hasInternet: () -> Boolean,
        val findRouter: suspend (
            target: FirmwareHotspotTarget,
            wifi: ProjectionWifiSnapshot,
            firmware: String?,
        ) -> String?,
        val readVersion: suspend (
            endpoint: FirmwareEndpoint,
            routerServiceId: String,
        ) -> FirmwareVersionVerdict?,
        val readSource: suspend (
            endpoint: FirmwareEndpoint,
            routerServiceId: String,
        ) -> LegacyFirmwareSnapshot?,
        val readViaHotspot: suspend (
            target: FirmwareHotspotTarget,
        ) -> FirmwareVersionVerdict?,
        val pendingHomeSsid: () -> String?,
        val restoreHome: suspend (home: String) -> Unit,
        val waitForHome: suspend (home: String) -> Unit,
        val latest: suspend (deviceId: String) -> FirmwareRelease,
        val download: suspend (
            release: FirmwareRelease,
            kind: String,
            report: (Double) -> Unit,
        ) -> ByteArray,
        val connect: suspend (ssid: String) -> Unit,
        val disconnect: () -> Unit,
        val upload: suspend (
            artifact: ByteArray,
            endpoint: FirmwareEndpoint,
            report: (Double) -> Unit,
        ) -> Unit,
        val exclusive: suspend (work: suspend () -> Unit) -> Unit = { work -> work() },
        val prepare: suspend (target: FirmwareHotspotTarget) -> Unit = {},
        val versionChecked: suspend (
            target: FirmwareHotspotTarget,
            available: Boolean,
        ) -> Unit = { _, _ -> },
        val currentSsid: suspend () -> String? = { null },
        val clearDeviceForRestart: suspend (target: FirmwareHotspotTarget) -> Unit = {},
        val trace: (String) -> Unit = {},
        val verifyDownload: (artifact: ByteArray, release: FirmwareRelease) -> Unit = { _, _ -> },
    )
}
