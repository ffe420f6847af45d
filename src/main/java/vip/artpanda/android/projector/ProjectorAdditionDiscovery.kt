/*
 * Runs a Bluetooth projector search for one screen and exposes its progress as a StateFlow of
 * DeviceUiState. open, close and presentation decide whether a scan coroutine may run; start
 * launches it, and it feeds filtered advertisements into a LiveDeviceRegistry and republishes the
 * list. Each run captures the current generation as its token, and stop bumps the generation and
 * cancels the job, so a stale run can no longer publish. Scanning needs active, visible and
 * foreground all to be true, and a 500 ms loop rechecks the adapter so entries expire and the
 * EMPTY phase can be reached.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectorAdditionDiscovery(
    private val scope: CoroutineScope,
    private val transport: BluetoothTransport,
    private val elapsed: () -> Long,
    private val currentAccount: suspend () -> Boolean,
    private val exclusion: () -> DiscoveryExclusion?
) {
    private val mutable = MutableStateFlow(DeviceUiState())
    val state: StateFlow<DeviceUiState> = mutable.asStateFlow()
    private val registry = LiveDeviceRegistry()
    private var visible = false
    private var foreground = false
    private var active = true
    private var generation = 0L
    private var job: Job? = null

    // A run is only valid while its token matches the current generation and the screen is shown;
    // losing the account ownership deactivates discovery for good.
    private suspend fun accepts(token: Long): Boolean {
        currentCoroutineContext().ensureActive()
        if (!active || token != generation || !visible || !foreground) return false
        val owner = currentAccount()
        // The flags are checked again after the suspending account lookup, because close or stop
        // may run while it is suspended.
        currentCoroutineContext().ensureActive()
        if (!active || token != generation || !visible || !foreground) return false
        if (!owner) {
            // deactivate calls close, which resets the state to an empty DeviceUiState, so the
            // account-expired state must be written after it.
            deactivate()
            mutable.value = DeviceUiState(accountExpired = true)
            return false
        }
        return true
    }

    fun open() {
        if (!active) return
        // Bumping the generation here invalidates any earlier run even when start returns early
        // because the screen is not in the foreground; scanning then begins on presentation(true).
        stop()
        registry.clear()
        visible = true
        mutable.value = DeviceUiState(searchVisible = true)
        start()
    }

    fun presentation(foreground: Boolean) {
        if (!active || this.foreground == foreground) return
        this.foreground = foreground
        if (foreground) start() else stop()
    }

    fun retry() {
        if (!active || !visible || !foreground) return
        // A retry while a run is still in progress is ignored.
        if (job?.isActive == true) return
        start()
    }

    private fun start() {
        if (!active || !visible || !foreground || job?.isActive == true) return
        // The generation is incremented before the token is taken, so a finished earlier run's
        // token never matches this one.
        stop()
        registry.clear()
        val token = generation
        mutable.value = DeviceUiState(phase = DiscoveryPhase.SCANNING, searchVisible = true)
        job = scope.launch {
            try {
                if (!accepts(token)) return@launch
                val access = transport.access()
                // Throwing sends control to the catch block, which records the access value and
                // sets the FAILED phase.
                if (access != BluetoothAccess.READY) throw BluetoothFailure(access.message, access)
                val started = elapsed()
                coroutineScope {
                    launch {
                        transport.scan().collect { discovered ->
                            if (!accepts(token)) return@collect
                            if (!DeviceCatalog.validAddress(discovered.address) || !ProjectorAdvertisement.accepted(discovered.name, discovered.services)) return@collect
                            val age = elapsed() - discovered.elapsedMs
                            // An advertisement's age must lie between -1 s and 75 s: with elapsed
                            // at 100_000, a timestamp of 30_000 gives 70_000 and is kept, while
                            // 20_000 gives 80_000 and is dropped.
                            if (age < -1_000 || age > 75_000) return@collect
                            val device = DiscoveredProjector(
                                discovered.address,
                                ProjectorAdvertisement.displayName(discovered.name),
                                discovered.rssi,
                                discovered.elapsedMs,
                                discovered.elapsedMs
                            )
                            if (exclusion()?.excludes(device) == true) return@collect
                            registry.record(device.address, device.name, device.rssi, device.lastSeen)
                            publish(started)
                        }
                    }
                    // Poll the adapter state and refresh the list while scanning.
                    while (isActive && accepts(token)) {
                        val reading = transport.access()
                        if (reading != BluetoothAccess.READY) throw BluetoothFailure(reading.message, reading)
                        publish(started)
                        delay(500)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation from stop is rethrown so it is never reported as a failure.
                throw error
            } catch (error: Exception) {
                // A failure is shown only if this run is still the current one.
                if (accepts(token)) {
                    val current = mutable.value
                    mutable.value = current.copy(
                        phase = DiscoveryPhase.FAILED,
                        access = (error as? BluetoothFailure)?.access ?: current.access,
                        error = error.message ?: "蓝牙暂时不可用，请稍后重试。"
                    )
                }
            } finally {
                // A newer start has already replaced job, so only the current generation clears
                // it.
                if (token == generation) job = null
            }
        }
    }

    fun selection(candidate: DiscoveredProjector): DiscoveredProjector? {
        // The match is made against the registry after expiry and returns the registry's own
        // observation, not the caller's candidate.
        if (!active || !visible || !foreground || transport.access() != BluetoothAccess.READY || state.value.phase !in setOf(DiscoveryPhase.SCANNING, DiscoveryPhase.RESULTS, DiscoveryPhase.EMPTY)) return null
        registry.expire(elapsed())
        return registry.observations.firstOrNull { it.address == candidate.address && it.name == candidate.name && exclusion()?.excludes(it) != true }
    }

    private fun publish(started: Long) {
        registry.expire(elapsed())
        val excluded = exclusion()
        val filtered = registry.observations.filter { excluded?.excludes(it) != true }
        val current = mutable.value
        // Nothing found after 30 seconds counts as an empty result.
        val phase = when {
            filtered.isNotEmpty() -> DiscoveryPhase.RESULTS
            // With started at 10_000 and no devices, the phase is EMPTY at 40_000 but still
            // SCANNING at 39_999.
            elapsed() - started >= 30_000 -> DiscoveryPhase.EMPTY
            else -> DiscoveryPhase.SCANNING
        }
        mutable.value = current.copy(phase = phase, devices = filtered)
    }

    private fun stop() {
        generation += 1
        job?.cancel()
        job = null
    }

    fun close() {
        stop()
        visible = false
        registry.clear()
        mutable.value = DeviceUiState()
    }

    fun deactivate() {
        // Nothing in this class sets active back to true, so open, presentation and retry do
        // nothing afterwards.
        active = false
        close()
    }
}
