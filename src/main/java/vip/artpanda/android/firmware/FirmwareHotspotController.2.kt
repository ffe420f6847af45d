package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vip.artpanda.android.projector.LanException

class FirmwareHotspotController(
    private val scope: CoroutineScope,
    private val mutable: MutableStateFlow<FirmwareHotspotState>,
    private val selectedId: () -> String?,
    private val current: () -> Boolean,
    private val effects: Effects,
) : Closeable {

    // Starts a one-off version check of the shown target unless one already ran or is running.
    private fun probeIfNeeded() {
        val target = state.value.target ?: return
        if (!foreground || !state.value.available || checkedId == target.deviceId ||
            task?.isActive == true ||
            probe?.isActive == true || state.value.phase == FirmwareUpgradePhase.Submitted
        ) {
            return
        }
        val seen = revision
        // LAZY start lets `probe` be assigned before the body runs, so the identity checks in
        // `finally` and `guard` always see this job as its own.
        val running = scope.launch(start = CoroutineStart.LAZY) { runProbe(target, seen, coroutineContext[Job]!!) }
        probe = running
        running.start()
    }

    private suspend fun runProbe(
        target: FirmwareHotspotTarget,
        seen: Long,
        own: Job,
    ) {
        try {
            guard(seen, target, own)
            val home = effects.pendingHomeSsid()
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Checking,
                    offered = false,
                    legacy = false,
                    unknown = true,
                    errorMessage = null,
                    returnRequested = home != null,
                    choiceRequired = false,
                    versionText = null,
                )
            }
            effects.versionChecked(target, false)
            guard(seen, target, own)
            // A read left over from a probe that was cancelled while returning home is reused
            // instead of joining the device network again.
            val pending = awaitingReturn
            if (home != null) {
                downloadHomeSsid = home
                returnHome(own, seen, target, home)
            }
            val read = pending ?: try {
                val reported = deviceNetwork(target) { guard(seen, target, own) }
                val restore = effects.currentSsid()
                guard(seen, target, own)
                // The device's own hotspot SSID is never kept as the network to return to; in that
                // case the pending home SSID is used.
                downloadHomeSsid = restore?.takeUnless { it == target.ssid } ?: home
                readOnDeviceNetwork(
                    target,
                    reported,
                    { guard(seen, target, own) },
                    { _ -> systemWifiProbe = own },
                )
            } catch (error: Exception) {
                // A timeout counts as a failed read; any other cancellation still aborts the
                // probe.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                guard(seen, target, own)
                effects.trace("version_check failure=${if (error is LanException) error.kind else error.javaClass.simpleName}")
                VersionRead(FirmwareVersionVerdict(FirmwareGeneration.UNKNOWN), error as? FirmwareHotspotException)
            }
            guard(seen, target, own)
            // A download may have left the phone off its home network; go back before reporting.
            effects.pendingHomeSsid()?.let { restoreTo ->
                downloadHomeSsid = restoreTo
                // This is stored before returning home so that a probe interrupted during the
                // return can report this result without a new read.
                awaitingReturn = read
                returnHome(own, seen, target, restoreTo)
            }
            awaitingReturn = null
            val generation = read.verdict.generation
            guard(seen, target, own)
            // In the background the result is dropped and `checkedId` is left unset, so the next
            // foreground probe checks again.
            if (!foreground) {
                mutable.update { it.copy(phase = FirmwareUpgradePhase.Idle, offered = false) }
                return
            }
            if (generation == FirmwareGeneration.SUPPORTED) effects.versionChecked(target, true)
            guard(seen, target, own)
            modernConfirmed = generation == FirmwareGeneration.SUPPORTED
            checkedId = target.deviceId
            val version = read.verdict.version ?: "unknown"
            effects.trace("version_check result=$generation version=$version")
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Idle,
                    offered = !modernConfirmed && read.error !is FirmwareWifiJoinUnavailable,
                    legacy = generation == FirmwareGeneration.LEGACY,
                    unknown = generation == FirmwareGeneration.UNKNOWN,
                    errorMessage = read.error?.message,
                    choiceRequired = read.error is FirmwareHotspotChoiceRequired,
                    versionText = read.verdict.version,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A stale probe throws cancellation here instead of overwriting state that belongs to
            // a newer selection.
            guard(seen, target, own)
            modernConfirmed = false
            checkedId = target.deviceId
            effects.trace("version_check result=UNKNOWN failure=${error.javaClass.simpleName}")
            val waiting = (error as? FirmwareHomeUnavailable)?.ssid
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Idle,
                    offered = foreground,
                    legacy = false,
                    unknown = true,
                    errorMessage = waiting?.let { home -> "正在等待 Wi-Fi「$home」，连上后会自动继续。" }
                        ?: (error as? FirmwareHotspotException)?.message,
                    returnRequested = false,
                )
            }
            // Losing the home network is not final; the probe keeps watching for that SSID.
            if (foreground && waiting != null) watchForHome(target, seen, waiting)
        } finally {
            // A newer probe may already have replaced these fields, so only this job's own entries
            // are cleared.
            if (probe === own) probe = null
            if (systemWifiProbe === own) systemWifiProbe = null
        }
    }

    // Cancels the probe once the selection, target or visibility it was started for has changed.
    private suspend fun guard(seen: Long, target: FirmwareHotspotTarget, own: Job) {
        currentCoroutineContext().ensureActive()
        // Leaving the foreground cancels the probe unless it is in the middle of a system Wi-Fi
        // switch, which must finish.
        if (!active || !current() || revision != seen || selectedId() != target.deviceId ||
            !foreground && systemWifiProbe !== own ||
            !state.value.available || state.value.target?.connectionKey != target.connectionKey
        ) throw CancellationException()
    }

    private suspend fun returnHome(
        own: Job,
        seen: Long,
        target: FirmwareHotspotTarget,
        home: String,
    ) {
        guard(seen, target, own)
        systemWifiProbe = own
        mutable.update { it.copy(returnRequested = true) }
        effects.trace("version_wifi return_requested")
        effects.restoreHome(home)
        guard(seen, target, own)
        effects.trace("version_wifi original_restored")
        mutable.update { it.copy(returnRequested = false) }
    }

    val state: StateFlow<FirmwareHotspotState> = mutable.asStateFlow()
    private var active = false
    private var revision = 0L
    private var foreground = false
    private var modernConfirmed = false
    private var downloadHomeSsid: String? = null
    private var task: Job? = null
    private var probe: Job? = null
    private var systemWifiProbe: Job? = null
    private var checkedId: String? = null
    private var awaitingReturn: VersionRead? = null
}
