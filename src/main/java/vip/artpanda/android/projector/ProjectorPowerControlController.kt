/*
 * Runs the power-control screen for one projector. With no Wi-Fi device record it opens Bluetooth
 * discovery, connects to the chosen device, and queries or wakes it. After a successful wake it
 * reads the device's identity to build a record. Once a record exists it polls the device over the
 * LAN and can send a shutdown. Every result is written into one MutableStateFlow that the UI reads
 * through state. A generation counter captured at launch ties each coroutine to its start, and
 * stopWork bumps it so that older jobs fail owns and stop writing, while a separate observation
 * counter does the same for LAN read loops.
 */
package vip.artpanda.android.projector

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class ProjectorPowerControlController(
    private val session: String,
    private val scope: CoroutineScope,
    private val transport: BluetoothTransport,
    elapsed: () -> Long,
    private val currentAccount: suspend () -> Boolean,
    internal val lan: LanPowerOperations,
    private val knownRecord: suspend (String) -> WifiDeviceRecord?,
    internal val beforeShutdown: suspend (String) -> Unit = {},
    initialRecord: WifiDeviceRecord? = null,
    val pinnedAddress: String? = null,
    private val ble: PowerControlBleOperations = ProjectorPowerControlBle(elapsed),
    commands: ProjectorSessionCommands = ProjectorSessionCommands.shared
) {
    // An initial record that is not valid is dropped here, so presentation(true) starts in
    // discovery rather than LAN polling.
    internal val mutable = MutableStateFlow(
        PowerControlState(initialRecord?.takeIf { it.valid })
    )
    val state: StateFlow<PowerControlState> = mutable.asStateFlow()
    val discovery = ProjectorAdditionDiscovery(
        scope = scope,
        transport = transport,
        elapsed = elapsed,
        currentAccount = currentAccount,
        exclusion = { null }
    )

    // Once close() clears this it is never set again, which makes close terminal for every public
    // entry point.
    private var active = true
    private var foreground = false
    // Captured as a token by every launched job and bumped by stopWork and by a timeout, so a job
    // that started earlier sees owns fail and leaves state alone.
    private var generation = 0L
    // A separate counter for LAN read passes, so stopReads can invalidate polling without
    // disturbing the Bluetooth work tied to generation.
    private var observation = 0L
    internal var work: Job? = null
    private var reads: Job? = null
    // Only the link that select validated and published is stored here; runPower and readIdentity
    // compare against it by identity.
    internal var link: ProjectorLink? = null
    internal var monitor: Job? = null
    private val registration: ProjectorSessionCommands.Registration

    init {
        // A weak reference keeps the shared command registry from holding this controller alive.
        val reference = WeakReference(this)
        registration = commands.register(session, ProjectorSessionKind.PROVISIONING) {
            reference.get()?.cancelSession() ?: false
        }
    }

    // A token is current only while the controller is open, shown, and no stopWork or timeout has
    // run since the token was captured.
    private fun owns(token: Long): Boolean = active && foreground && token == generation

    // The ownership check runs again after currentAccount because that call suspends, and the
    // controller may be hidden or reset meanwhile. A refused account closes the whole controller
    // and flags accountExpired, and all later tokens then fail.
    private suspend fun accepts(token: Long): Boolean {
        currentCoroutineContext().ensureActive()
        if (!owns(token)) return false
        val allowed = currentAccount()
        currentCoroutineContext().ensureActive()
        if (!owns(token)) return false
        if (!allowed) {
            close()
            mutable.update { it.copy(accountExpired = true) }
            return false
        }
        return true
    }

    // Stale work is turned into a CancellationException so it leaves through the cancellation
    // paths, which rethrow it and show no failure message.
    private suspend fun requireCurrent(token: Long) {
        if (!accepts(token)) throw CancellationException()
    }

    // Uses reference equality, so a fresh link to the same address still counts as a different
    // peer.
    private suspend fun sameLink(token: Long, peer: ProjectorLink): Boolean =
        accepts(token) && link === peer && peer.connected.value

    // Repeated calls with the same value are ignored. Hiding the screen tears everything down but
    // keeps the record. Showing it again picks discovery when there is no record, or LAN polling
    // with a CHECKING display when there is one.
    fun presentation(value: Boolean) {
        if (!active || foreground == value) return
        foreground = value
        if (!value) {
            stopWork()
            return
        }
        mutable.update { snapshot ->
            snapshot.copy(
                display = if (snapshot.record == null) {
                    ProjectorPowerDisplay.UNKNOWN
                } else {
                    ProjectorPowerDisplay.CHECKING
                }
            )
        }
        if (state.value.record == null) {
            discovery.presentation(true)
            discovery.open()
        } else {
            observeLan()
        }
    }

    // Every Bluetooth and shutdown operation goes through here with a limit of 60_000 ms, which is
    // one minute. TimeoutCancellationException is a CancellationException, so the inner blocks
    // rethrow it and it reaches this catch.
    private fun launchWork(token: Long, block: suspend () -> Unit): Job = scope.launch {
        try {
            withTimeout(60_000) { block() }
        } catch (_: TimeoutCancellationException) {
            // Unlike stopWork, the timeout path keeps the discovery session and the record, and it
            // also bumps generation so the finally below and any sibling jobs treat themselves as
            // stale.
            if (owns(token)) {
                generation += 1
                stopReads()
                monitor?.cancel()
                monitor = null
                link?.close()
                link = null
                work = null
                val failure = PowerSnapshot(
                    phase = PowerPhase.FAILED,
                    failure = PowerFailure.TIMEOUT
                )
                mutable.update {
                    it.copy(
                        phase = DiscoveryPhase.FAILED,
                        display = ProjectorPowerDisplay.UNKNOWN,
                        snapshot = failure,
                        connected = false,
                        querying = false,
                        readingIdentity = false,
                        explicitOnReceipt = false,
                        shuttingDown = false,
                        message = "操作超时，已停止等待和执行，请检查设备后重试。",
                        prompt = null
                    )
                }
            }
        } finally {
            if (owns(token)) work = null
        }
    }

    // Bumping observation makes a read loop that is still running fail observeLanCurrent even
    // before its cancellation takes effect.
    private fun stopReads() {
        observation += 1
        reads?.cancel()
        reads = null
    }

    // The order matters: generation is bumped first, so jobs resuming during teardown already see
    // themselves as stale. The rebuilt state keeps only record, finished and accountExpired;
    // everything else returns to its defaults.
    private fun stopWork() {
        generation += 1
        stopReads()
        work?.cancel()
        work = null
        monitor?.cancel()
        monitor = null
        link?.close()
        link = null
        discovery.close()
        discovery.presentation(false)
        mutable.update { snapshot ->
            PowerControlState(
                record = snapshot.record,
                finished = snapshot.finished,
                accountExpired = snapshot.accountExpired
            )
        }
    }

    fun retryDiscovery() {
        if (active && foreground) discovery.retry()
    }

    // Unlike stopWork this also discards the stored record, so the screen falls back to Bluetooth
    // discovery.
    fun chooseBluetooth() {
        if (!active || !foreground || state.value.shuttingDown) return
        stopWork()
        mutable.value = PowerControlState()
        discovery.presentation(true)
        discovery.open()
    }

    // Only one candidate is accepted while there is no record and nothing busy. When pinnedAddress
    // is set, any other address is silently ignored.
    fun select(candidate: DiscoveredProjector) {
        if (!active || !foreground || state.value.busy || state.value.record != null ||
            pinnedAddress?.let { it != candidate.address } == true
        ) {
            return
        }
        val resolved = discovery.selection(candidate) ?: return
        if (!transport.canResolve(resolved.address)) return
        // stopWork runs before the token is read, so this job owns the newly bumped generation.
        stopWork()
        val token = generation
        mutable.value = PowerControlState(
            device = resolved,
            phase = DiscoveryPhase.CONNECTING
        )
        work = launchWork(token) {
            // This holds the link returned by connect even before it is published, so the finally
            // can close it if the job fails or was superseded.
            var previous: ProjectorLink? = null
            try {
                requireCurrent(token)
                val connected = transport.connect(resolved.address) { stage ->
                    if (owns(token)) {
                        mutable.update {
                            it.copy(
                                phase = if (stage == BluetoothConnectStage.CONNECTING) {
                                    DiscoveryPhase.CONNECTING
                                } else {
                                    DiscoveryPhase.VALIDATING
                                }
                            )
                        }
                    }
                }
                previous = connected
                requireCurrent(token)
                // The link is rechecked after the ownership check because it may have dropped, or
                // resolved to another address, while connect was suspended.
                if (!connected.connected.value || connected.address != resolved.address) {
                    throw BluetoothFailure("蓝牙连接已变化，请重新选择设备。")
                }
                link = connected
                mutable.update {
                    it.copy(phase = DiscoveryPhase.CONNECTED, connected = true)
                }
                // The monitor waits for the connected flag to turn false. It only tears down the
                // link when this token still owns the screen and the link is still the published
                // one, so a replaced link's disconnect is ignored.
                monitor = scope.launch {
                    connected.connected.first { !it }
                    if (owns(token) && link === connected) {
                        connected.close()
                        link = null
                        work = null
                        mutable.update {
                            it.copy(
                                connected = false,
                                querying = false,
                                phase = DiscoveryPhase.FAILED,
                                snapshot = PowerSnapshot(),
                                message = "蓝牙已断开，请重新选择设备。"
                            )
                        }
                    }
                }
                runPower(connected, token, requestStatus = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(token)) {
                    mutable.update {
                        it.copy(
                            phase = DiscoveryPhase.FAILED,
                            connected = false,
                            querying = false,
                            message = error.message ?: "无法连接这台设备，请重新搜索。"
                        )
                    }
                }
            } finally {
                // A link that was connected but never became, or no longer is, the current link is
                // closed here. The published current link stays open.
                if ((!owns(token) || link !== previous) && previous != null) previous.close()
                if (owns(token)) work = null
            }
        }
    }

    fun readStatus() {
        // A status read is refused while any other work job is active, and it needs an existing
        // link; canRead is left to the state type.
        if (!active || !foreground || !state.value.canRead || work?.isActive == true) return
        val current = link ?: return
        val token = generation
        work = launchWork(token) {
            try {
                runPower(current, token, requestStatus = true)
            } finally {
                if (owns(token)) work = null
            }
        }
    }

    // When requestStatus is true this only queries power. When it is false it sends the wake
    // command, and a WAITING progress snapshot is shown as STARTING.
    private suspend fun runPower(link: ProjectorLink, token: Long, requestStatus: Boolean) {
        if (!sameLink(token, link)) return
        mutable.update {
            it.copy(
                snapshot = PowerSnapshot(),
                querying = requestStatus,
                explicitOnReceipt = requestStatus && it.explicitOnReceipt,
                onFailure = if (requestStatus) it.onFailure else null,
                message = null,
                readMessage = null,
                prompt = null
            )
        }
        val result = ble.power(
            link = link,
            query = requestStatus,
            isCurrent = { sameLink(token, link) },
            onUpdate = { snapshot ->
                if (owns(token) && this.link === link) {
                    mutable.update {
                        it.copy(
                            snapshot = snapshot,
                            display = if (!requestStatus && snapshot.phase == PowerPhase.WAITING) {
                                ProjectorPowerDisplay.STARTING
                            } else {
                                ProjectorPowerDisplay.bluetooth(snapshot.observed)
                            }
                        )
                    }
                }
            }
        )
        if (!sameLink(token, link)) return
        // Only a wake command answered with RUNNING counts as a started device. A plain query
        // never starts the identity read.
        val startupSubmitted = !requestStatus &&
            result.phase == PowerPhase.RESPONDED &&
            result.observed == ObservedPower.RUNNING
        mutable.update {
            it.copy(
                snapshot = result,
                display = ProjectorPowerDisplay.bluetooth(result.observed),
                querying = false,
                explicitOnReceipt = startupSubmitted || requestStatus && it.explicitOnReceipt,
                onFailure = if (requestStatus) it.onFailure else result.failure,
                readMessage = when {
                    requestStatus && result.phase == PowerPhase.FAILED -> "未开机，请稍后重试。"
                    requestStatus && result.observed == ObservedPower.UNKNOWN -> "未开机"
                    else -> null
                }
            )
        }
        // The identity read runs inside the same work job and timeout as the wake.
        if (startupSubmitted) readIdentity(link, token)
    }

    // ON targets the Bluetooth address, and OFF targets the record's device ID. The prompt stores
    // the current generation, so any stopWork or timeout before confirmation invalidates it.
    fun request(action: PowerControlAction): PowerControlPrompt? {
        if (!active || !foreground) return null
        val snapshot = state.value
        val target = when (action) {
            PowerControlAction.ON -> snapshot.takeIf { it.canWake }?.device?.address
            PowerControlAction.OFF -> snapshot.takeIf { it.canShutdown }?.record?.identity?.deviceId
        } ?: return null
        val prompt = PowerControlPrompt(
            action = action,
            target = target,
            name = (snapshot.record?.hotspotSsid ?: snapshot.device?.name).orEmpty(),
            generation = generation
        )
        mutable.update { it.copy(prompt = prompt) }
        return prompt
    }

    fun dismissPrompt() {
        mutable.update { it.copy(prompt = null) }
    }

    fun confirm(prompt: PowerControlPrompt): Boolean {
        val snapshot = state.value
        // The prompt must equal the one shown in state, not merely one made earlier, and no work
        // job may be running.
        if (!active || !foreground || snapshot.prompt != prompt || prompt.generation != generation ||
            work?.isActive == true
        ) {
            return false
        }
        mutable.update { it.copy(prompt = null) }
        return when (prompt.action) {
            PowerControlAction.ON -> {
                val current = link
                // Device and link are checked again at confirmation time, because the state may
                // have moved on while the prompt was open.
                if (!snapshot.canWake || current == null || snapshot.device?.address != prompt.target) {
                    mutable.update {
                        it.copy(message = "设备状态已变化，没有再次发送开机指令。")
                    }
                    return false
                }
                val token = generation
                work = launchWork(token) {
                    try {
                        runPower(current, token, requestStatus = false)
                    } finally {
                        if (owns(token)) work = null
                    }
                }
                true
            }

            PowerControlAction.OFF -> {
                val record = snapshot.record
                if (!snapshot.canShutdown || record == null ||
                    record.identity?.deviceId != prompt.target
                ) {
                    mutable.update {
                        it.copy(message = "设备状态已变化，请刷新状态后再关机。")
                    }
                    return false
                }
                shutdown(record)
                true
            }
        }
    }

    // This only retries after an earlier successful wake, when the display allows shutdown, and
    // while the current link is still connected.
    fun retryIdentity() {
        val snapshot = state.value
        if (!active || !foreground || !snapshot.explicitOnReceipt || !snapshot.display.canShutDown ||
            snapshot.busy || work?.isActive == true
        ) {
            return
        }
        val current = link?.takeIf { it.connected.value } ?: return
        val token = generation
        work = launchWork(token) {
            try {
                readIdentity(current, token)
            } finally {
                if (owns(token)) work = null
            }
        }
    }

    // After each suspension the link and the explicitOnReceipt flag are checked again. The flag is
    // cleared by a query that does not keep it, and that aborts a pending read.
    private suspend fun readIdentity(link: ProjectorLink, token: Long) {
        mutable.update { it.copy(readingIdentity = true, message = null) }
        try {
            // There is a 150 ms pause after the wake before the identity is requested.
            delay(150)
            if (!sameLink(token, link) || !state.value.explicitOnReceipt) return
            val identity = ble.identity(link) {
                sameLink(token, link) && state.value.explicitOnReceipt
            }
            if (!sameLink(token, link) || !state.value.explicitOnReceipt) return
            // A missing device ends the read without any message; the SSID is left blank because
            // only the IP address and device ID come from the projector.
            val connection = ProjectorNetworkConnection(
                device = state.value.device ?: return,
                ssid = "",
                ipAddress = identity.ipAddress,
                deviceId = identity.deviceId
            )
            val hint = WifiDeviceRecord.routingHint(connection)
                ?: throw LanException(LanError.INVALID_IDENTITY)
            val stored = knownRecord(hint.identity.deviceId)
            if (!sameLink(token, link)) return
            // A stored record is preferred over the hint, but only when it is valid and its
            // identity matches the device ID just read. Otherwise the read fails with
            // IDENTITY_MISMATCH.
            if (stored != null && (!stored.valid || !stored.identity.matches(hint.identity.deviceId))) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
            mutable.update { it.copy(record = stored ?: hint) }
            observeLan()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Every non-cancellation failure, including an invalid identity or a mismatch,
            // collapses into the same Wi-Fi guidance message.
            if (owns(token)) {
                mutable.update {
                    it.copy(message = "投影仪没有返回可用的 IP 和设备 ID。请确认手机与投影仪连接同一 Wi-Fi。")
                }
            }
        } finally {
            if (owns(token)) mutable.update { it.copy(readingIdentity = false) }
        }
    }

    // The display is forced back to CHECKING before a new read pass replaces any earlier one.
    fun refreshLan() {
        if (active && foreground && !state.value.shuttingDown && state.value.record != null) {
            mutable.update {
                it.copy(display = ProjectorPowerDisplay.CHECKING, message = null, prompt = null)
            }
            observeLan()
        }
    }

    // stopReads runs before any guard, so even a call that returns early still cancels the
    // previous read loop.
    private fun observeLan(delayFirst: Boolean = false) {
        stopReads()
        val original = state.value.record ?: return
        if (!active || !foreground || state.value.shuttingDown ||
            state.value.display == ProjectorPowerDisplay.SHUTDOWN_REQUESTED
        ) {
            return
        }
        val token = generation
        val readToken = observation
        // The loop receives the generation, the observation token and the record captured here,
        // the same three values that observeLanCurrent compares.
        reads = scope.launch {
            ObserveLanLoop(delayFirst, this@ProjectorPowerControlController, original, token, readToken)()
        }
    }

    // Still the same read pass for the same device record.
    internal suspend fun observeLanCurrent(token: Long, readToken: Long, original: WifiDeviceRecord): Boolean =
        accepts(token) && observation == readToken && !state.value.shuttingDown &&
            state.value.record?.identity?.deviceId == original.identity.deviceId

    // Still allowed to act and still showing the record being shut down.
    internal suspend fun shutdownCurrent(token: Long, record: WifiDeviceRecord): Boolean =
        accepts(token) && state.value.record?.identity?.deviceId == record.identity.deviceId

    // Polling is stopped first so that LAN reads do not run alongside the shutdown request.
    // shuttingDown also blocks observeLan, refreshLan and chooseBluetooth until the finally clears
    // it.
    private fun shutdown(record: WifiDeviceRecord) {
        stopReads()
        val token = generation
        mutable.update {
            it.copy(
                display = ProjectorPowerDisplay.SHUTTING_DOWN,
                shuttingDown = true,
                message = "正在核验同一台设备的局域网地址…"
            )
        }
        work = launchWork(token) {
            try {
                requireCurrent(token)
                val result = lan.shutdown(
                    record = record,
                    isCurrent = ShutdownCurrentCheck(this@ProjectorPowerControlController, token, record)::invoke,
                    prepareBluetooth = ProjectorPowerControlControllerShutdownResult(record, this@ProjectorPowerControlController, token)::invoke
                )
                // A result that arrives after the screen moved on, or after the record changed, is
                // discarded without any state update.
                if (!shutdownCurrent(token, record)) return@launchWork
                mutable.update {
                    it.copy(
                        display = if (result == ShutdownResult.SUBMITTED) {
                            ProjectorPowerDisplay.SHUTDOWN_REQUESTED
                        } else {
                            ProjectorPowerDisplay.UNKNOWN
                        },
                        message = if (result == ShutdownResult.SUBMITTED) {
                            "关机指令已发送，请确认设备是否熄灭。"
                        } else {
                            "连接已中断，尚不能确认关机；没有自动重发指令。"
                        }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only a LanException's own message is shown; any other exception gets the generic
                // message, and no retry is attempted.
                if (owns(token)) {
                    mutable.update {
                        it.copy(
                            display = ProjectorPowerDisplay.UNKNOWN,
                            message = (error as? LanException)?.message ?: "未能确认关机，未自动重试。"
                        )
                    }
                }
            } finally {
                // After a SUBMITTED result the display is SHUTDOWN_REQUESTED, so observeLan
                // returns without polling. After any other outcome, polling resumes with its first
                // read delayed.
                if (owns(token)) {
                    work = null
                    val connected = link?.connected?.value == true
                    mutable.update { it.copy(connected = connected, shuttingDown = false) }
                    observeLan(delayFirst = true)
                }
            }
        }
    }

    // This is called through the weak registry callback. It reports whether anything visible was
    // in progress, but it closes the controller either way.
    private fun cancelSession(): Boolean {
        val hadWork = foreground && (
            work?.isActive == true ||
                reads?.isActive == true ||
                link != null ||
                discovery.state.value.searchVisible
            )
        close()
        return hadWork
    }

    // Calling this more than once has no effect. It unregisters from the session registry and
    // shuts down discovery for good, and finished tells the UI the controller is done.
    fun close() {
        if (!active) return
        active = false
        foreground = false
        stopWork()
        registration.invalidate()
        discovery.deactivate()
        mutable.update { it.copy(finished = true) }
    }
}
