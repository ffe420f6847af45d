package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Tracks the hotspot state of a firmware upgrade: target changes, presentation,
// and the home-network watcher.
class FirmwareHotspotController(
    parent: CoroutineScope,
    private val current: () -> Boolean,
    private val selectedId: () -> String?,
    private val store: FirmwareUpgradeSession,
    private val catalog: LegacyFirmwareCatalog,
    private val effects: Effects,
) : Closeable {

    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
     * scope, but one failing launch here does not cancel its siblings or the parent.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val mutable = MutableStateFlow(FirmwareHotspotState())
    val state: StateFlow<FirmwareHotspotState> = mutable.asStateFlow()
    private var active = true
    private var foreground = false
    private var probe: Job? = null
    private var checkedId: String? = null
    private var revision = 0L
    var systemWifiProbe: Job? = null
    private var task: Job? = null
    private var restarting = false
    private var permission: CompletableDeferred<Unit>? = null
    private val networkRechecks = MutableStateFlow(0L)
    private var selectedNetwork: FirmwareDeviceNetwork? = null
    private var appInForeground = false
    private var resetDeviceOnRestart = false
    var modernConfirmed = false
    private var awaitingReturn: VersionRead? = null
    var downloadHomeSsid: String? = null
    var submittedTarget: FirmwareHotspotTarget? = null

    internal fun setReadingIdentity(reading: Boolean) {
        mutable.update { it.copy(homeIdentityReading = reading) }
    }

    fun target(value: FirmwareHotspotTarget?, available: Boolean) {
        if (!active || !current() || restarting) return
        val state = state.value
        // Once submitted, target updates are ignored, so the upgrade keeps its device.
        if (state.phase == FirmwareUpgradePhase.Submitted) return
        val oldDevice = state.target?.deviceId
        val newDevice = value?.deviceId
        if (oldDevice != newDevice) {
            // Bumping revision invalidates tokens held by running work: check() then throws
            // DEVICE_CHANGED and the home watcher skips its retry.
            revision++
            task?.cancel()
            cancelProbe()
            checkedId = null
            modernConfirmed = false
            awaitingReturn = null
            downloadHomeSsid = null
            selectedNetwork = null
            // A different device starts from a fresh state and keeps only the pending permission
            // request.
            mutable.value = FirmwareHotspotState(target = value, available = available, permissionRequest = state.permissionRequest)
        } else if (state.target?.connectionKey != value?.connectionKey || state.available != available) {
            revision++
            task?.cancel()
            checkedId = null
            cancelProbe()
            modernConfirmed = false
            awaitingReturn = null
            downloadHomeSsid = null
            selectedNetwork = null
            val versionStillBusy = !available && state.versionCheckOnly && (
                state.phase == FirmwareUpgradePhase.Checking || state.dialog
            )
            // Losing Wi-Fi during a version-only check keeps that check's dialog open.
            mutable.value = FirmwareHotspotState(
                target = value,
                available = available,
                permissionRequest = state.permissionRequest,
                versionCheckOnly = versionStillBusy,
                dialog = versionStillBusy,
            )
        } else {
            // Same device, same connection key and same availability: running work keeps its
            // token.
            mutable.update { it.copy(target = value, available = available) }
        }
        probeIfNeeded()
    }

    fun present(value: Boolean, appForeground: Boolean = value) {
        if (restarting) return
        // Only a background-to-foreground edge counts, so repeated present(true) calls do not
        // reset the state again.
        val returnedToForeground = appForeground && !appInForeground
        appInForeground = appForeground
        foreground = value
        // Leave state untouched while the system Wi-Fi probe is still running.
        systemWifiProbe?.takeIf { it.isActive }?.let { return }
        if (returnedToForeground && task?.isActive == true &&
            state.value.networkPrompt != null
        ) {
            recheckNetwork()
        }
        val returningFromHomeWifi = effects.pendingHomeSsid() != null
        if (returnedToForeground && task?.isActive != true) {
            // Coming back to the foreground re-checks an already-connected hotspot.
            checkedId = null
            modernConfirmed = false
            if (returningFromHomeWifi) {
                // Keep the pending restore state across repeated foreground edges.
            } else {
                awaitingReturn = null
                downloadHomeSsid = null
            }
            mutable.update { current ->
                current.copy(
                    phase = FirmwareUpgradePhase.Idle,
                    versionCheckOnly = false,
                    flash = false,
                    dialog = false,
                    error = null,
                    versionLoading = false,
                    networkPrompt = null,
                    failedTarget = false,
                    firmwareCurrent = null,
                )
            }
        }
        if (!value) {
            cancelProbe()
            if (state.value.versionCheckOnly && (
                    state.value.versionLoading ||
                        state.value.networkPrompt !=
                        null ||
                        returningFromHomeWifi
                )
            ) {
                // Clearing checkedId makes the next foreground probe check this target again.
                if (returningFromHomeWifi) checkedId = null
                mutable.update { current ->
                    current.copy(
                        phase = FirmwareUpgradePhase.Idle,
                        versionCheckOnly = false,
                        versionLoading = false,
                        networkPrompt = null,
                    )
                }
            }
            // Nothing is probed while hidden; probing resumes on the next present(true).
            return
        }
        probeIfNeeded()
    }

    /**
     * The token is the revision captured when the work started.
     */
    private fun check(target: FirmwareHotspotTarget, token: Long) {
        // Fails once the target, its connection or the selection is no longer current.
        if (!active || !current() || revision != token || selectedId() != target.deviceId ||
            !state.value.available || state.value.target?.connectionKey != target.connectionKey
        ) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    private fun cancelProbe() {
        probe?.cancel()
        probe = null
        systemWifiProbe = null
        homeWatcher?.cancel()
        homeWatcher = null
    }

    private var homeWatcher: Job? = null
    private fun watchForHome(target: FirmwareHotspotTarget, token: Long, ssid: String) {
        homeWatcher?.cancel()
        homeWatcher =
            scope.launch {
                try {
                    effects.waitForHome(ssid)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    return@launch
                }
                // yield() gives a cancellation point after the wait, so a watcher cancelled while
                // it returned does not retry.
                yield()
                // Everything is checked again because the target, revision or pending SSID may
                // have changed during the wait.
                if (foreground && active && current() && revision == token &&
                    state.value.target?.connectionKey == target.connectionKey &&
                    state.value.available && effects.pendingHomeSsid() == ssid
                ) {
                    retryVersion()
                }
            }
    }

}
