/*
 * Runs a device's firmware version check and the state a firmware-upgrade dialog shows, and
 * exposes that state as a StateFlow that every public call updates. target() and present() feed in
 * the selected device and its visibility. probeIfNeeded() then launches runProbe, which resolves
 * the device's network through readIdentity, deviceNetwork and readOnDeviceNetwork and may restore
 * the phone's home Wi-Fi on the way. A revision counter and the guard methods tie each running job
 * to the target it started with, so any change of device, connection, selection or closing makes
 * stale work stop before it writes state. start() and prepareRestart() handle the upgrade task and
 * clearing after a submission.
 */
package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorProtocol

// Tracks the hotspot state of a firmware upgrade: target changes, presentation,
// and the home-network watcher.
/**
 * All device, network, phone Wi-Fi and download access goes through the injected Effects. It is
 * Closeable, so whoever creates it owns closing it; once closed, it does not start again.
 */
class FirmwareHotspotController internal constructor(
    parent: CoroutineScope,
    internal val current: () -> Boolean,
    private val selectedId: () -> String?,
    internal val store: FirmwareUpgradeSession,
    internal val catalog: LegacyFirmwareCatalog,
    internal val effects: Effects,
) : Closeable {

    /**
     * A SupervisorJob that is a child of the parent's Job: cancelling the parent cancels this
     * scope, a failing probe or watcher does not cancel its siblings, and close() cancels only
     * this scope.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    internal val mutable = MutableStateFlow(FirmwareHotspotState())
    val state: StateFlow<FirmwareHotspotState> = mutable.asStateFlow()
    /**
     * Cleared only by close(); every entry point and guard checks it, so a closed controller never
     * starts work again.
     */
    internal var active = true
    /**
     * Set from present()'s first argument; the probe guard cancels a probe when this is false,
     * unless that probe is the one restoring home Wi-Fi.
     */
    private var foreground = false
    private var probe: Job? = null
    /**
     * Device id whose version check has finished; probeIfNeeded skips that id, so clearing this is
     * what allows a re-check.
     */
    private var checkedId: String? = null
    /**
     * Incremented on every target or connection change and on close; running work captures it as a
     * token and stops once it differs.
     */
    internal var revision = 0L
    /**
     * Holds the probe job while returnHome is switching Wi-Fi; present() leaves state alone while
     * this job is active.
     */
    internal var systemWifiProbe: Job? = null
    private var task: Job? = null
    /**
     * True only inside prepareRestart(); target(), present() and start() return early while it is
     * set.
     */
    private var restarting = false
    private var permission: CompletableDeferred<Unit>? = null
    /**
     * Counter that recheckNetwork() increments; awaitNetwork reads it before showing its prompt so
     * a later increment can end the wait.
     */
    private val networkRechecks = MutableStateFlow(0L)
    /**
     * Network last used for a successful read; deviceNetwork treats a latched Hotspot as final and
     * a latched Router as a fallback and address hint.
     */
    internal var selectedNetwork: FirmwareDeviceNetwork? = null
    internal var appInForeground = false
    internal var resetDeviceOnRestart = false
    internal var modernConfirmed = false
    /**
     * A read kept while returnHome restores Wi-Fi, so that a probe cancelled during the restore
     * can report it on the next run instead of reading the device again.
     */
    private var awaitingReturn: VersionRead? = null
    internal var downloadHomeSsid: String? = null
    internal var submittedTarget: FirmwareHotspotTarget? = null

    internal fun setReadingIdentity(reading: Boolean) {
        mutable.update { it.copy(readingIdentity = reading) }
    }

    fun target(value: FirmwareHotspotTarget?, available: Boolean) {
        // The Submitted phase is also frozen here, so a submitted upgrade keeps its target even if
        // the selection changes.
        if (!active || !current() || restarting) return
        val state = state.value
        if (state.phase == FirmwareUpgradePhase.Submitted) return
        val oldDevice = state.target?.deviceId
        val newDevice = value?.deviceId
        if (oldDevice != newDevice) {
            // Bumping revision invalidates tokens held by running work: guard() then throws
            // DEVICE_CHANGED and the home watcher skips its retry.
            revision++
            task?.cancel()
            cancelProbe()
            checkedId = null
            modernConfirmed = false
            awaitingReturn = null
            downloadHomeSsid = null
            selectedNetwork = null
            // A new device starts from a fresh state; only the permission request counter is
            // carried over, so a pending request is not seen as new.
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
            // Example: Wi-Fi drops (available false) while a version-only check is in Checking or
            // its dialog is open, so the new state keeps versionCheckOnly and dialog set instead
            // of closing the dialog.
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
            // Same device and connection, so the check results and running work stay valid and
            // only the fields are refreshed.
            mutable.update { it.copy(target = value, available = available) }
        }
        // A new or reset target with checkedId cleared starts a version check here if the
        // controller is in the foreground.
        probeIfNeeded()
    }

    fun present(value: Boolean, appForeground: Boolean = value) {
        if (restarting) return
        // True only on the background-to-foreground edge of the app, compared against the previous
        // call's value.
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
        // A pending home SSID means a download took the phone off its home Wi-Fi and the restore
        // has not finished.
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
                    dialog = false,
                    versionMessage = null,
                    networkPrompt = null,
                )
            }
        }
        if (!value) {
            cancelProbe()
            // Going to the background ends a version-only check that was loading, prompting or
            // waiting for home Wi-Fi, so it does not stay stuck when the user comes back.
            if (state.value.versionCheckOnly && (
                    state.value.versionLoading ||
                        state.value.networkPrompt !=
                        null ||
                        returningFromHomeWifi
                )
            ) {
                // Clearing the id lets the next foreground call check again after the phone is
                // back on its home network.
                if (returningFromHomeWifi) checkedId = null
                mutable.update { current ->
                    current.copy(
                        phase = FirmwareUpgradePhase.Idle,
                        versionCheckOnly = false,
                        networkPrompt = null,
                    )
                }
            }
            return
        }
        // Returns before this when hidden, so a version check only starts while the controller is
        // presented.
        probeIfNeeded()
    }

    /**
     * Guard for token-based work. Unlike the probe guard it ignores foreground and throws
     * DEVICE_CHANGED rather than cancelling.
     */
    internal fun guard(target: FirmwareHotspotTarget, token: Long) {
        // Fails once the target, its connection or the selection is no longer current.
        if (!active || !current() || revision != token || selectedId() != target.deviceId ||
            !state.value.available || state.value.target?.connectionKey != target.connectionKey
        ) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    /**
     * Publishes a phase only while the token still matches; otherwise the guard throws and the
     * state is left unchanged.
     */
    internal fun report(target: FirmwareHotspotTarget, token: Long, phase: FirmwareUpgradePhase) {
        guard(target, token)
        mutable.update { it.copy(phase = phase) }
    }

    /**
     * Cancels the probe and the home watcher; systemWifiProbe is only forgotten, because it refers
     * to the probe job already cancelled here.
     */
    private fun cancelProbe() {
        probe?.cancel()
        probe = null
        systemWifiProbe = null
        homeWatcher?.cancel()
        homeWatcher = null
    }

    private var homeWatcher: Job? = null
    /**
     * Only one watcher exists; a new call cancels the previous one first.
     */
    private fun watchForHome(target: FirmwareHotspotTarget, token: Long, ssid: String) {
        homeWatcher?.cancel()
        homeWatcher =
            scope.launch {
                try {
                    // A failure while waiting ends the watcher silently, but cancellation is
                    // rethrown so the job finishes as cancelled.
                    effects.waitForHome(ssid)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    return@launch
                }
                // Lets other state updates queued on the dispatcher run before the conditions are
                // read.
                yield()
                // Retries only if nothing changed while it waited: same revision, same connection,
                // still foreground and the same SSID still pending. retryVersion itself also
                // requires versionCheckOnly.
                if (foreground && active && current() && revision == token &&
                    state.value.target?.connectionKey == target.connectionKey &&
                    state.value.available && effects.pendingHomeSsid() == ssid
                ) {
                    retryVersion()
                }
            }
    }

    // Starts a one-off version check of the shown target unless one already ran or is running.
    private fun probeIfNeeded() {
        val target = state.value.target ?: return
        // Not started while hidden or unavailable, after this device was checked, while an upgrade
        // task or probe is running, or once an upgrade is submitted.
        if (!foreground || !state.value.available || checkedId == target.deviceId ||
            task?.isActive == true ||
            probe?.isActive == true || state.value.phase == FirmwareUpgradePhase.Submitted
        ) {
            return
        }
        val seen = revision
        // Starting lazily and assigning probe before start() means probe already refers to this
        // job when runProbe's finally compares it.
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
            // Read once at the start; a non-null value forces a Wi-Fi restore before the device is
            // read.
            val home = effects.pendingHomeSsid()
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Checking,
                    legacyRequired = false,
                    versionMessage = null,
                    returningToWifi = home != null,
                    hotspotChoice = false,
                    reportedVersion = null,
                )
            }
            // Reports the check as not finished while it runs; the true call follows only once the
            // generation is known and not legacy.
            effects.versionChecked(target, false)
            guard(seen, target, own)
            // Taken after the first restore, so a read saved by an earlier probe cancelled during
            // its own restore is reused here.
            val pending = awaitingReturn
            if (home != null) {
                downloadHomeSsid = home
                returnHome(own, seen, target, home)
            }
            // Failures of the read become an UNKNOWN verdict rather than ending the probe;
            // cancellation other than a timeout is still rethrown.
            val read = pending ?: try {
                val reported = deviceNetwork(target) { guard(seen, target, own) }
                val restore = effects.currentSsid()
                guard(seen, target, own)
                // Example: phone on "Home", target SSID "YM-x": the restore SSID is "Home". If the
                // phone is already on the target's SSID or reports none, the pending home SSID
                // from the start is kept.
                downloadHomeSsid = restore?.takeUnless { it == target.ssid } ?: home
                readOnDeviceNetwork(
                    target,
                    reported,
                    { guard(seen, target, own) },
                    ProbeVersionRead(this, own, target),
                )
            } catch (error: Exception) {
                // A TimeoutCancellationException from a timed read is treated as a failed read,
                // not as cancellation of this probe.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                guard(seen, target, own)
                effects.trace("version_check failure=${if (error is LanException) error.kind else error.javaClass.simpleName}")
                VersionRead(FirmwareVersionVerdict(FirmwareGeneration.UNKNOWN), error as? FirmwareHotspotException)
            }
            guard(seen, target, own)
            // A download may have left the phone off its home network; go back before reporting.
            effects.pendingHomeSsid()?.let { restoreTo ->
                downloadHomeSsid = restoreTo
                // Saved before the restore so a cancellation during the restore does not lose the
                // read.
                awaitingReturn = read
                returnHome(own, seen, target, restoreTo)
            }
            awaitingReturn = null
            val generation = read.verdict.generation
            guard(seen, target, own)
            // When hidden, checkedId stays unset, so the check runs again the next time the
            // controller is presented.
            if (!foreground) {
                mutable.update { it.copy(phase = FirmwareUpgradePhase.Idle) }
                return
            }
            // Only legacy firmware keeps power gated: a supported or unreadable version (a projector
            // in standby answers nothing over its LAN until 开机 wakes it) releases the check.
            if (generation != FirmwareGeneration.LEGACY) effects.versionChecked(target, true)
            guard(seen, target, own)
            modernConfirmed = generation == FirmwareGeneration.SUPPORTED
            // Marks this device as checked, so probeIfNeeded does not check it again until
            // checkedId is cleared.
            checkedId = target.deviceId
            val version = read.verdict.version ?: "unknown"
            effects.trace("version_check result=$generation version=$version")
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Idle,
                    legacyRequired = generation == FirmwareGeneration.LEGACY,
                    versionMessage = read.error?.message,
                    hotspotChoice = read.error is FirmwareHotspotChoiceRequired,
                    reportedVersion = read.verdict.version,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation, including a guard finding the target stale, ends the probe without
            // touching state.
            throw error
        } catch (error: Exception) {
            guard(seen, target, own)
            modernConfirmed = false
            // Set even on failure so the failed check is not repeated automatically; retryVersion
            // or a foreground edge clears it.
            checkedId = target.deviceId
            effects.trace("version_check result=UNKNOWN failure=${error.javaClass.simpleName}")
            // A FirmwareHomeUnavailable carries the SSID being waited for; the watcher below
            // retries once the phone reaches it.
            val waiting = (error as? FirmwareHomeUnavailable)?.ssid
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Idle,
                    legacyRequired = false,
                    versionMessage = waiting?.let { home -> "正在等待 Wi-Fi「$home」，连上后会自动继续。" }
                        ?: (error as? FirmwareHotspotException)?.message,
                    returningToWifi = false,
                )
            }
            if (foreground && waiting != null) watchForHome(target, seen, waiting)
        } finally {
            // Clears the fields only if they still point at this job, so a newer probe that
            // replaced it keeps its reference.
            if (probe === own) probe = null
            if (systemWifiProbe === own) systemWifiProbe = null
        }
    }

    // Cancels the probe once the selection, target or visibility it was started for has changed.
    internal suspend fun guard(seen: Long, target: FirmwareHotspotTarget, own: Job?) {
        // Fails first if this coroutine is already cancelled, before the other checks.
        currentCoroutineContext().ensureActive()
        // While hidden, a probe is allowed to go on only while it is the job restoring home Wi-Fi.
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
        // Marks this probe as the Wi-Fi restorer, so it survives going to the background and
        // present() does not reset state meanwhile.
        systemWifiProbe = own
        mutable.update { it.copy(returningToWifi = true) }
        effects.trace("version_wifi return_requested")
        effects.restoreHome(home)
        guard(seen, target, own)
        effects.trace("version_wifi original_restored")
        mutable.update { it.copy(returningToWifi = false) }
    }

    // Reads the device identity over BLE, retrying with a growing delay; a mismatching
    // identity is never retried.
    private suspend fun readIdentity(
        target: FirmwareHotspotTarget,
        guard: suspend () -> Unit
    ): DeviceInfo {
        // MAX_IDENTITY_READS is 4, so attempts are numbered 1 to 3; a failure on attempt 3 is
        // rethrown.
        for (attempt in 1 until MAX_IDENTITY_READS) {
            guard()
            val identity = try {
                effects.readBle(target.deviceId)
            } catch (error: Exception) {
                if (error is CancellationException &&
                    error !is TimeoutCancellationException
                ) throw error
                guard()
                if (attempt == 3 ||
                    error is LanException &&
                    error.kind == LanError.IDENTITY_MISMATCH
                ) throw error
                // Example: failing on attempt 1 waits 1500 ms, on attempt 2 waits 3000 ms, before
                // retrying.
                delay(attempt * 1_500L)
                continue
            }
            guard()
            // Compared after normalizing the reported id; a mismatch here is thrown outside the
            // catch, so it is not retried.
            if (ProjectorProtocol.normalizeId(identity.deviceId) != target.deviceId) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
            return identity
        }
        throw LanException(LanError.INVALID_IDENTITY)
    }

    @Throws(FirmwareHotspotChoiceRequired::class)
    internal suspend fun deviceNetwork(
        target: FirmwareHotspotTarget,
        guard: suspend () -> Unit
    ): FirmwareDeviceNetwork {
        // The identity is read before the latched hotspot check, so even a hotspot choice still
        // requires a matching device.
        val identity = readIdentity(target, guard)
        val latched = selectedNetwork
        // After chooseHotspot the hotspot is used without asking the device or looking at the
        // phone's network.
        if (latched == FirmwareDeviceNetwork.Hotspot) return latched

        val networkMode = effects.readNetwork(identity)
        guard()
        when (networkMode) {
            is FirmwareDeviceNetwork.Router -> {
                return networkMode
            }
            FirmwareDeviceNetwork.Hotspot -> {
                if (latched is FirmwareDeviceNetwork.Router) {
                    FirmwareDeviceNetwork.unconfirmed()
                }
                return networkMode
            }
            // Only the identity address pointed at the hotspot: the phone side decides below.
            FirmwareDeviceNetwork.HotspotCandidate -> Unit
        }

        var latchedRouter = latched as? FirmwareDeviceNetwork.Router
        val phoneNetwork = effects.currentSsid()
        val snapshot = effects.phoneWifi()
        guard()
        // Treated as hotspot only when no router was latched, the phone is on the target's own
        // SSID and its Wi-Fi snapshot reports containing this fixed address.
        if (
            latchedRouter == null &&
            phoneNetwork == target.ssid &&
            snapshot?.contains("192.168.68.1") == true
        ) {
            return FirmwareDeviceNetwork.Hotspot
        }
        // Router discovery is skipped when the phone has no Wi-Fi snapshot or is joined to an SSID
        // matching the device pattern.
        if (
            snapshot != null &&
            phoneNetwork?.matches(DEVICE_SSID_PATTERN) != true
        ) {
            val discovered = effects.findRouter(
                target,
                snapshot,
                latchedRouter?.address,
            )
            guard()
            if (discovered != null) {
                effects.trace("version_route lan_verified")
                // A router found at a different address drops the latched one, so its SSID is not
                // carried over.
                if (latchedRouter?.address != discovered) latchedRouter = null
                return FirmwareDeviceNetwork.Router(
                    address = discovered,
                    ssid = latchedRouter?.ssid,
                )
            }
        }
        val candidate = latchedRouter
        if (candidate != null) {
            return candidate
        }
        // With no hotspot match, no router found and nothing latched, the user has to pick a
        // network; runProbe shows this as hotspotChoice.
        throw FirmwareHotspotChoiceRequired()
    }

    // Reads from the device over its router network while the phone's Wi-Fi reaches it;
    // otherwise asks the user to switch networks and resolves the device network again.
    // A device that is not on a router is read over the hotspot.
    internal suspend fun <T> readOnDeviceNetwork(
        target: FirmwareHotspotTarget,
        initial: FirmwareDeviceNetwork,
        guard: suspend () -> Unit,
        read: suspend (FirmwareEndpoint) -> T,
    ): T {
        var network = initial
        while (true) {
            when (network) {
                is FirmwareDeviceNetwork.Router -> {
                    guard()
                    val routerAddress = network.address
                    val phoneAddress = effects.phoneWifi()
                    // Reads over the router only when the phone's Wi-Fi snapshot reports
                    // containing the router address; otherwise it goes straight to the prompt.
                    if (phoneAddress?.contains(routerAddress) == true) {
                        try {
                            val result = read(FirmwareEndpoint(routerAddress, phoneAddress))
                            guard()
                            // Latches the network only after a successful read that still passes
                            // the guard.
                            selectedNetwork = network
                            return result
                        } catch (error: LanException) {
                            // Identity, route and transport failures fall through to the network
                            // prompt; any other LAN error ends the read.
                            if (error.kind !in setOf(
                                    LanError.IDENTITY_MISMATCH,
                                    LanError.INVALID_IDENTITY,
                                    LanError.ROUTE_UNAVAILABLE,
                                    LanError.TRANSPORT,
                                )
                            ) throw error
                        } catch (error: TimeoutCancellationException) {
                            // A timed-out read also falls through to the prompt, unless this
                            // coroutine itself was cancelled, which rethrows here.
                            coroutineContext.ensureActive()
                        }
                    }
                    awaitNetwork(
                        FirmwareNetworkPrompt(network.ssid),
                    ) { effects.phoneWifi() != phoneAddress }
                    guard()
                    // The device network is resolved again after the switch; the loop then reads
                    // over whichever network results.
                    network = deviceNetwork(target, guard)
                    if (network !is FirmwareDeviceNetwork.Router) {
                        FirmwareDeviceNetwork.unconfirmed()
                    }
                }

                else -> {
                    selectedNetwork = FirmwareDeviceNetwork.Hotspot
                    return read(FirmwareEndpoint.HOTSPOT)
                }
            }
        }
    }

    // Shows the prompt and suspends until the network changes or a recheck is requested.
    internal suspend fun awaitNetwork(
        prompt: FirmwareNetworkPrompt,
        changed: () -> Boolean,
    ) {
        // Taken before the prompt is published, so a recheck requested after this point ends the
        // wait.
        val check = networkRechecks.value
        mutable.update {
            it.copy(
                dialog = true,
                networkPrompt = prompt,
            )
        }
        try {
            // Both sources pass only while the app is in the foreground.
            merge(
                AwaitNetworkForegroundFlow(effects.networkChanges, this, changed),
                AwaitNetworkUnitFlow(AwaitNetworkChangeFlow(networkRechecks, this, check)),
            ).first()
        } finally {
            mutable.update {
                // Clears only its own prompt, so a newer prompt shown by another wait is left in
                // place.
                if (it.networkPrompt == prompt) {
                    it.copy(
                        dialog = !it.versionCheckOnly,
                        networkPrompt = null,
                    )
                } else {
                    it
                }
            }
        }
    }

    fun recheckNetwork() {
        // Wakes any awaitNetwork that captured an older counter value; with no wait pending it has
        // no visible effect.
        networkRechecks.update { it + 1L }
    }

    fun dismissNetworkPrompt() {
        if (mutable.value.networkPrompt == null) return
        // A running upgrade task is cancelled instead, and this call does not change the state
        // itself.
        if (task?.isActive == true) {
            task?.cancel()
            return
        }
        cancelProbe()
        val id = mutable.value.target?.deviceId
        // Marks the shown device as checked so the dismissed check is not started again
        // automatically.
        checkedId = id
        mutable.update {
            it.copy(
                phase = FirmwareUpgradePhase.Idle,
                dialog = false,
                networkPrompt = null,
            )
        }
    }

    fun retryVersion() {
        // Works only for a version-only check with no probe or task running.
        if (!current() || !mutable.value.versionCheckOnly || probe?.isActive == true || task?.isActive == true) return
        homeWatcher?.cancel()
        homeWatcher = null
        checkedId = null
        // Clearing checkedId first is what lets probeIfNeeded start again for the same device.
        probeIfNeeded()
    }

    fun chooseHotspot() {
        if (!active || !current() || !foreground) return
        if (!mutable.value.available || !mutable.value.hotspotChoice) return
        if (probe?.isActive == true || task?.isActive == true) return
        // Latching the hotspot makes deviceNetwork return Hotspot right after the identity read,
        // so the retry reads through FirmwareEndpoint.HOTSPOT.
        selectedNetwork = FirmwareDeviceNetwork.Hotspot
        retryVersion()
    }

    fun show() {
        if (!current() || mutable.value.target == null || mutable.value.versionLoading) return
        // With a finished check, a running task or a non-Idle phase, the dialog is reopened as is,
        // except that Completed and UpToDate go back to Idle.
        if (checkedId != null || task?.isActive == true || mutable.value.phase != FirmwareUpgradePhase.Idle) {
            mutable.update {
                it.copy(
                    dialog = true,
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
            // Not checked yet and reachable: starts the check rather than opening the dialog here.
            probeIfNeeded()
        } else {
            // Not reachable: opens a version-only dialog without starting a check.
            mutable.update {
                it.copy(
                    dialog = true,
                    versionCheckOnly = true,
                )
            }
        }
    }

    fun dismiss() {
        // The dialog cannot be dismissed while the phase is busy, after submission, or when legacy
        // firmware is required.
        if (mutable.value.phase.busy || mutable.value.phase == FirmwareUpgradePhase.Submitted || mutable.value.legacyRequired) return
        mutable.update { it.copy(dialog = false) }
    }

    fun identityUnavailable() {
        // Applies only when no target is known; with a target this call changes nothing.
        if (!current() || mutable.value.target != null) return
        mutable.update {
            it.copy(
                dialog = true,
                phase = FirmwareUpgradePhase.Idle,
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
        mutable.update { it.copy(restartError = null) }
        try {
            // Both jobs are cancelled and joined, so no running work can write state after it is
            // cleared below.
            task?.cancelAndJoin()
            probe?.cancelAndJoin()
            // Checked again after each suspension, because close() or a selection change may have
            // happened meanwhile.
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
            // Resets to a fresh state, dropping the target and the permission counter as well.
            mutable.value = FirmwareHotspotState()
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            effects.trace("restart_clear failure=${error.javaClass.simpleName}")
            // On a failed clear the upgrade stays Submitted, with the dialog open and an error, so
            // the restart can be retried.
            mutable.update {
                it.copy(
                    phase = FirmwareUpgradePhase.Submitted,
                    dialog = true,
                    restartError = "无法保存设备记录，请重试。",
                )
            }
            return false
        } finally {
            // Cleared on every path, so target(), present() and start() work again after this
            // returns.
            restarting = false
        }
    }

    /**
     * Raises a new permission request in the state and waits up to 90 seconds
     * for [permissionsReturned].
     */
    suspend fun awaitPermissions() {
        val wait = CompletableDeferred<Unit>()
        permission = wait
        // Increasing the counter makes each call a new request even when nothing else in the state
        // changes.
        mutable.update { it.copy(permissionRequest = it.permissionRequest + 1) }
        try {
            // After 90 000 ms this throws TimeoutCancellationException to the caller; close()
            // cancels the wait instead.
            withTimeout(90_000L) { wait.await() }
        } finally {
            permission = null
        }
    }

    fun permissionsReturned() {
        // Does nothing when no wait is pending; an earlier return does not satisfy a later
        // request.
        permission?.complete(Unit)
    }

    fun start(): Job? {
        val target = state.value.target ?: return null
        if (!active || !current() || restarting || task?.isActive == true) return null
        // A version-only dialog and a submitted upgrade cannot start an upgrade task.
        if (state.value.versionCheckOnly) return null
        if (state.value.phase == FirmwareUpgradePhase.Submitted) return null
        submittedTarget = null
        resetDeviceOnRestart = false
        val previousProbe = probe
        // The previous probe is cancelled but not joined here; it is passed on to startNext
        // together with the token taken next.
        previousProbe?.cancel()
        val token = revision
        // Random id that ties this run's trace lines together.
        val operation = UUID.randomUUID()
        mutable.update { it.copy(phase = FirmwareUpgradePhase.Checking) }
        // Lazy start with task assigned first, so task already refers to this job before its body
        // runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            effects.trace("firmware check $operation")
            startNext(previousProbe, target, token, operation)
        }
        task = job
        job.start()
        return job
    }

    override fun close() {
        active = false
        // Bumping revision makes every guard fail, even for work that is not reached by the
        // cancellations below.
        revision += 1L
        probe?.cancel()
        task?.cancel()
        // A caller waiting in awaitPermissions gets a CancellationException.
        permission?.cancel()
        scope.cancel()
    }

    /**
     * Bundles the controller's injected operations.
     */
    internal class Effects(
        val readBle: suspend (address: String) -> DeviceInfo,
        val readNetwork: suspend (device: DeviceInfo) -> FirmwareDeviceNetwork,
        val phoneWifi: () -> ProjectionWifiSnapshot?,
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
        ) -> FirmwareVersionVerdict,
        val readSource: suspend (
            endpoint: FirmwareEndpoint,
            routerServiceId: String,
        ) -> LegacyFirmwareSnapshot,
        val readViaHotspot: suspend (
            target: FirmwareHotspotTarget,
        ) -> FirmwareVersionVerdict,
        val pendingHomeSsid: () -> String?,
        val restoreHome: suspend (home: String) -> Unit,
        val waitForHome: suspend (home: String) -> Unit,
        val latest: suspend (homeSsid: String?) -> FirmwareRelease,
        val download: suspend (
            release: FirmwareRelease,
            homeSsid: String?,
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

    /*
     * Pairs a firmware version verdict with an optional error, so a read that records an error
     * still carries a verdict.
     */
    internal data class VersionRead(
        val verdict: FirmwareVersionVerdict,
        val error: FirmwareHotspotException? = null,
    )

    private companion object {
        val DEVICE_SSID_PATTERN = Regex("(?i)YM-[0-9a-f]{6}")
        // Used with an exclusive range, so readIdentity makes at most three attempts.
        const val MAX_IDENTITY_READS = 4
    }
}
