package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

internal class FirmwareHotspotController(
    private val effects: Effects,
    private val current: () -> Boolean,
) : Closeable {

    class Effects(
        val networkChanges: Flow<Unit>,
        val fetchVersion: (FirmwareHotspotTarget) -> FirmwareHotspotVersion,
        val download: (FirmwareHotspotTarget, String, (Int) -> Unit) -> FirmwareDownload?,
        val upload: (FirmwareHotspotTarget, FirmwareDownload, FirmwareUploadProgressCallback) -> FirmwareUploadResult,
        val speedMbps: (Long, Long) -> Double,
        val trace: (String) -> Unit,
        val delay: (Long) -> Unit,
        val clearDeviceForRestart: suspend (FirmwareHotspotTarget) -> Unit,
    )

    private sealed interface VersionResult {
        data class Success(val value: FirmwareHotspotVersion) : VersionResult
        data class Failure(val message: String) : VersionResult
        data object Cancelled : VersionResult
    }

    private val mutable = MutableStateFlow(FirmwareHotspotState())
    private val networkRechecks = MutableStateFlow(0L)

    val state: StateFlow<FirmwareHotspotState> = mutable
    var active = false
    var appInForeground = false
    var modernConfirmed = false
    var resetDeviceOnRestart = false
    var selectedNetwork: FirmwareDeviceNetwork? = null
    var submittedTarget: FirmwareHotspotTarget? = null

    private var checkedId: String? = null
    private var foreground = false
    private var homeWatcher: Job? = null
    private var probe: Job? = null
    private var restarting = false
    private var task: Job? = null

    // Shows the prompt and suspends until the network changes or a recheck is requested.
    private suspend fun awaitNetwork(
        prompt: FirmwareNetworkPrompt,
        changed: () -> Boolean,
    ) {
        // The recheck counter is captured before the prompt is shown, so only a recheck requested
        // after this point ends the wait. Earlier increments compare equal and are ignored.
        val check = networkRechecks.value
        mutable.update {
            it.copy(
                open = true,
                networkPrompt = prompt,
            )
        }
        try {
            merge(
                effects.networkChanges.filter { changed() },
                networkRechecks.filter { it != check }.map {},
            ).first()
        } finally {
            // The prompt is cleared only if it is still the one this call showed, so a newer
            // prompt is left in place. The sheet stays open unless the state is in
            // version-check-only mode.
            mutable.update {
                if (it.networkPrompt == prompt) {
                    it.copy(
                        open = !it.versionCheckOnly,
                        networkPrompt = null,
                    )
                } else {
                    it
                }
            }
        }
    }

    fun recheckNetwork() {
        networkRechecks.update { it + 1L }
    }

    fun dismissNetworkPrompt() {
        if (mutable.value.networkPrompt == null) return
        // While a task is running, cancelling it ends its wait, and the wait's finally block
        // clears the prompt itself.
        if (task?.isActive == true) {
            task?.cancel()
            return
        }
        cancelProbe()
        val id = mutable.value.target?.deviceId
        // Recording the device as checked makes a later show() reopen the sheet instead of probing
        // again.
        checkedId = id
        mutable.update {
            it.copy(
                phase = FirmwareUpgradePhase.Idle,
                open = false,
                networkPrompt = null,
            )
        }
    }

    fun retryVersion() {
        // Retry applies only in version-check-only mode with no probe or task running.
        if (!current() || !mutable.value.versionCheckOnly || probe?.isActive == true || task?.isActive == true) return
        homeWatcher?.cancel()
        homeWatcher = null
        checkedId = null
        probeIfNeeded()
    }

    fun chooseHotspot() {
        if (!active || !current() || !foreground) return
        if (!mutable.value.available || !mutable.value.hotspotChoice) return
        if (probe?.isActive == true || task?.isActive == true) return
        selectedNetwork = FirmwareDeviceNetwork.Hotspot
        retryVersion()
    }

    fun show() {
        if (!current() || mutable.value.target == null || mutable.value.versionLoading) return
        // A finished Completed or UpToDate result is reset to Idle when reopened. Any other phase,
        // including one still in progress, is shown as it is.
        if (checkedId != null || task?.isActive == true || mutable.value.phase != FirmwareUpgradePhase.Idle) {
            mutable.update {
                it.copy(
                    open = true,
                    phase = if (
                        it.phase is FirmwareUpgradePhase.Completed ||
                        it.phase is FirmwareUpgradePhase.UpToDate
                    ) {
                        FirmwareUpgradePhase.Idle
                    } else {
                        it.phase
                    },
                )
            }
        } else if (mutable.value.available) {
            probeIfNeeded()
        } else {
            mutable.update {
                it.copy(
                    open = true,
                    versionCheckOnly = true,
                )
            }
        }
    }

    fun dismiss() {
        // The sheet cannot be closed while work is busy, after submission, or while the legacy
        // path is required.
        if (mutable.value.phase.busy || mutable.value.phase == FirmwareUpgradePhase.Submitted || mutable.value.legacyRequired) return
        mutable.update { it.copy(open = false) }
    }

    fun identityUnavailable() {
        if (!current() || mutable.value.target != null) return
        mutable.update {
            it.copy(
                open = true,
                phase = FirmwareUpgradePhase.Idle,
                checking = false,
                versionCheckOnly = true,
            )
        }
    }

    suspend fun prepareRestart(): Boolean {
        if (
            !active ||
            !current() ||
            restarting ||
            mutable.value.phase != FirmwareUpgradePhase.Submitted
        ) {
            return false
        }
        val restartTarget = submittedTarget ?: return false
        restarting = true
        mutable.update { it.copy(errorMessage = null) }
        try {
            // Both jobs are joined, not just cancelled, so neither can write state after the reset
            // below.
            task?.cancelAndJoin()
            probe?.cancelAndJoin()
            // Each suspension may outlast deactivation, so the guard is checked again after each
            // one.
            if (!active || !current()) return false
            if (resetDeviceOnRestart) effects.clearDeviceForRestart(restartTarget)
            if (!active || !current()) return false
            checkedId = null
            modernConfirmed = false
            foreground = false
            appInForeground = false
            selectedNetwork = null
            submittedTarget = null
            resetDeviceOnRestart = false
            mutable.value = FirmwareHotspotState()
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            effects.trace("restart_clear failure=${error.javaClass.simpleName}")
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Submitted,
                    open = true,
                    errorMessage = "无法保存设备记录，请重试。",
                )
            }
            return false
        } finally {
            // The restarting flag stops a second restart from overlapping this one. It is cleared
            // on every exit path.
            restarting = false
        }
    }

}
