/*
 * Runs Bluetooth discovery of projectors, connection set-up and the saved device catalog for one
 * session and account, and publishes the outcome as state flows for the UI. Discovery and
 * connection each run in their own job and take a token from their own DeviceSessionGate, and
 * results are written only while accepts still passes for that token, so a superseded scan or
 * connection drops its output. Catalog reads and writes go through catalogStore on the io
 * dispatcher, and catalogRevision lets a newer change win over an older read. ownsAccount is
 * checked around suspending steps, and when the session is no longer current it tears everything
 * down through deactivate.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class DeviceCoordinator(
    internal val sessionId: String,
    internal val accountId: String,
    internal val scope: CoroutineScope,
    internal val transport: BluetoothTransport,
    internal val catalogStore: DeviceCatalogStore,
    internal val elapsed: () -> Long,
    internal val wallClock: () -> Long = System::currentTimeMillis,
    private val isCurrentSession: suspend () -> Boolean,
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    private val operationLease: BleOperationLease = BleOperationLease.shared,
    internal val onAdded: suspend (String, String, suspend () -> Boolean) -> Unit = { _, _, _ ->
        // no-op by default (OnConnectionEvent.kt)
    },
    internal val checkFirmwareBeforePower: Boolean = false,
) {
    // Single source of UI state. Nearly every path changes it with update and copy, but deactivate
    // and an expired account replace it wholesale with a fresh DeviceUiState.
    internal val mutable = MutableStateFlow(DeviceUiState())
    val state: StateFlow<DeviceUiState> = mutable.asStateFlow()

    // Holds the current Wi-Fi live connection, or null when there is none. disconnectLink clears
    // it, and confirmIdentity and confirmsWifiDisconnectedForRemoval copy a verifiedDeviceId into
    // it.
    internal val live = MutableStateFlow<WifiLiveConnection?>(null)
    val liveConnection: StateFlow<WifiLiveConnection?> = live.asStateFlow()

    // Set to true only when confirmFirmwareVersion reports a non-modern firmware, and reset to
    // false by disconnectLink.
    internal val firmwareBlocked = MutableStateFlow(false)
    val firmwareCheckBlocked: StateFlow<Boolean> = firmwareBlocked.asStateFlow()

    internal val registry = LiveDeviceRegistry()
    // Cancelled and cleared by stopScan, and replaced by each startDiscovery.
    private var scanJob: Job? = null
    // Job of the latest beginConnection. It is cancelled by disconnectLink, and by closeSearch
    // while still connecting or validating.
    private var connectJob: Job? = null
    internal var linkMonitor: Job? = null
    internal var currentLink: ProjectorLink? = null
    // Cleared by deactivate and never set back in this class, so after deactivation most entry
    // points return early or report false.
    internal var active = true

    // Becomes true only after the first catalog read finishes while the account is still current.
    // reconnect, reconnectSavedPlan and connectToDiscoverySelection refuse to run before then.
    private var initialized = false

    // startDiscovery calls begin for each scan and stopScan calls invalidate. Scan results are
    // published only while accepts holds for the scan's token.
    internal val discoveryGate = DeviceSessionGate()

    // Used the same way for connection attempts. beginConnection calls begin, while disconnectLink
    // and closeSearch call invalidate.
    internal val connectionGate = DeviceSessionGate()

    // Incremented before every catalog write or reload. A reader captures the value first and
    // discards its result when the value has moved on. Example: init captures 0, forget bumps it
    // to 1 before init's read returns, so init keeps the current catalog and only sets
    // catalogLoaded.
    internal var catalogRevision = 0L
    internal val savedPlan = MutableStateFlow<SavedReconnectPlan?>(null)
    val savedReconnectPlan: StateFlow<SavedReconnectPlan?> = savedPlan.asStateFlow()

    // The controller's account check goes through ownsAccount, so an expired session found there
    // also deactivates this coordinator.
    val power = ProjectorPowerController(
        scope = scope,
        elapsed = elapsed,
        isCurrentAccount = { ownsAccount() },
    )
    // While true, startDiscovery, connect and retryConnection do nothing. resumeDiscovery,
    // connectToDiscoverySelection and reconnectSavedPlan clear it.
    private var searchPaused = false
    val discoveryPaused: Boolean
        get() = searchPaused
    // beginConnection captures this value and requestedDeviceId when it starts, so later changes
    // do not affect a connection already running.
    private var requestedHistory = WifiOnboardingHistory.NEW_DEVICE
    private var requestedDeviceId: String? = null
    // openSearch sets this to the device connected at that moment; reconnect, reconnectSavedPlan
    // and connectToDiscoverySelection clear it.
    internal var exclusion: DiscoveryExclusion? = null

    init {
        // The store is activated synchronously, before the launched read, so the read runs against
        // an activated session.
        catalogStore.activate(sessionId, accountId)
        scope.launch {
            val revision = catalogRevision
            val catalog = withContext(io) { catalogStore.read(sessionId) }
            if (ownsAccount()) {
                initialized = true
                mutable.update {
                    // A newer catalog change made during the read keeps the in-memory catalog.
                    // catalogLoaded still becomes true either way.
                    it.copy(catalog = if (revision == catalogRevision) catalog else it.catalog, catalogLoaded = true)
                }
            }
        }
    }

    // Returns false once deactivated. If the session check throws, it stops the scan, drops the
    // link and shows FAILED, while cancellation is rethrown. active is checked again after the
    // suspending call because deactivate may run meanwhile. A session that is no longer current
    // deactivates everything and leaves only accountExpired in the state.
    private suspend fun ownsAccount(): Boolean {
        if (!active) return false
        val current = try {
            isCurrentSession()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            stopScan()
            disconnectLink()
            mutable.update {
                it.copy(
                    phase = DiscoveryPhase.FAILED,
                    connectedDevice = null,
                    error = "无法安全读取登录状态，请解锁手机后重试。",
                )
            }
            return false
        }
        if (!active) return false
        if (!current) {
            deactivate()
            mutable.value = DeviceUiState(accountExpired = true)
        }
        return current
    }

    internal suspend fun accepts(token: DeviceSessionToken, gate: DeviceSessionGate): Boolean {
        // The cheap gate check comes first so stale tokens never trigger a session check. The gate
        // is checked again afterwards because it may be invalidated while ownsAccount suspends.
        if (!active || !gate.accepts(token)) return false
        if (!ownsAccount()) return false
        return active && gate.accepts(token)
    }

    fun openSearch() {
        // An attempt still connecting or validating is dropped, but a CONNECTED link is kept and
        // its device becomes the exclusion.
        if (state.value.phase in setOf(DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING)) {
            disconnectLink()
        }
        savedPlan.value = null
        requestedHistory = WifiOnboardingHistory.NEW_DEVICE
        requestedDeviceId = null
        exclusion = state.value.connectedDevice?.let { DiscoveryExclusion(it.address, it.name) }
        mutable.update { it.copy(searchVisible = true, target = null) }
        startDiscovery()
    }

    fun retrySearch() {
        // Does nothing while a connection is being set up. If a scan is still running it only
        // clears the error and restores SCANNING or RESULTS instead of restarting.
        if (state.value.phase in setOf(DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING)) return
        if (scanJob?.isActive == true) {
            mutable.update {
                it.copy(
                    phase = if (it.devices.isEmpty()) DiscoveryPhase.SCANNING else DiscoveryPhase.RESULTS,
                    error = null,
                )
            }
            return
        }
        startDiscovery()
    }

    private fun startDiscovery() {
        // A saved plan may scan with the search hidden, which is how reconnectSavedPlan works.
        // Without either a visible search or a plan, nothing starts.
        if (!active || (!state.value.searchVisible && savedPlan.value == null)) return
        if (searchPaused) return
        // The old scan is stopped before begin, so its token is invalidated before the new one is
        // issued.
        stopScan()
        val token = discoveryGate.begin(sessionId)
        registry.clear()
        mutable.update { it.copy(phase = DiscoveryPhase.SCANNING, devices = emptyList(), target = null, error = null) }
        scanJob = scope.launch {
            try {
                if (!accepts(token, discoveryGate)) return@launch
                when (val access = transport.access()) {
                    BluetoothAccess.READY -> mutable.update { it.copy(access = access) }
                    else -> throw BluetoothFailure(access.message, access)
                }
                val startedAt = elapsed()
                // A single one-minute limit covers the whole scan, and coroutineScope keeps every
                // child that discoveryBody launches inside that limit.
                withTimeout(60_000L) { coroutineScope { discoveryBody(this, token, startedAt) } }
            } catch (timeout: TimeoutCancellationException) {
                if (accepts(token, discoveryGate)) {
                    mutable.update {
                        it.copy(
                            phase = DiscoveryPhase.FAILED,
                            error = "蓝牙搜索连接已超时（1 分钟），请靠近设备后重试。",
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (accepts(token, discoveryGate)) {
                    mutable.update {
                        it.copy(
                            phase = DiscoveryPhase.FAILED,
                            access = (error as? BluetoothFailure)?.access ?: it.access,
                            error = error.message ?: "蓝牙暂时不可用，请稍后重试。",
                        )
                    }
                }
            }
        }
    }

    // Phase rule: any device gives RESULTS, otherwise EMPTY from 30 s after start, otherwise
    // SCANNING. Example: startedAt 1000 with no devices gives SCANNING at 20000 and EMPTY at
    // 31000.
    internal fun publishDiscovery(startedAt: Long) {
        val devices = registry.observations
        mutable.update {
            it.copy(
                phase = when {
                    devices.isNotEmpty() -> DiscoveryPhase.RESULTS
                    elapsed() - startedAt >= 30_000L -> DiscoveryPhase.EMPTY
                    else -> DiscoveryPhase.SCANNING
                },
                devices = devices,
            )
        }
    }

    fun connect(device: DiscoveredProjector) {
        if (!active || searchPaused) return
        // Connecting is allowed only from a scan phase, which rules out double starts during
        // CONNECTING or VALIDATING.
        if (state.value.phase !in setOf(DiscoveryPhase.SCANNING, DiscoveryPhase.RESULTS, DiscoveryPhase.EMPTY)) return
        registry.expire(elapsed())
        // The registry's fresh entry for the address is used instead of the caller's copy. An
        // entry that expired just now stops the call.
        val current = registry.observations.firstOrNull { it.address == device.address } ?: return
        val plan = savedPlan.value
        if (plan != null && !plan.accepts(current.address, current.name, accountId)) return
        beginConnection(current)
    }

    fun retryConnection() {
        val target = state.value.target
        // A failure with no target is a scan failure, since startDiscovery clears target. That
        // case, and any blocked state, falls back to retrySearch.
        if (!active || searchPaused || state.value.phase != DiscoveryPhase.FAILED || target == null ||
            transport.access() != BluetoothAccess.READY
        ) {
            retrySearch()
            return
        }
        beginConnection(target)
    }

    /**
     * Connects to a peer chosen outside discovery. Unlike [connect], the candidate is not looked up in
     * the registry, so it must pass [BluetoothTransport.canResolve].
     */
    internal suspend fun connectToDiscoverySelection(
        device: DiscoveredProjector,
        isCurrent: suspend () -> Boolean,
    ): Boolean {
        // isCurrent is checked both before and after the suspending ownsAccount and canResolve
        // calls. The call also refuses an invalid address or the device already held by the live
        // connection.
        if (!active || !initialized || !isCurrent() || !ownsAccount() || !active || !isCurrent() ||
            transport.access() != BluetoothAccess.READY || !DeviceCatalog.validAddress(device.address) ||
            live.value?.device?.address == device.address || !transport.canResolve(device.address) ||
            !isCurrent()
        ) {
            return false
        }
        savedPlan.value = null
        requestedHistory = WifiOnboardingHistory.NEW_DEVICE
        requestedDeviceId = null
        exclusion = null
        searchPaused = false
        mutable.update {
            it.copy(
                searchVisible = true,
                devices = listOf(device),
            )
        }
        beginConnection(device)
        // true means only that the connection job was launched. Its outcome arrives later through
        // state.
        return true
    }

    private fun beginConnection(current: DiscoveredProjector) {
        // These are read before disconnectLink and stopScan run, which leave them unchanged.
        val history = requestedHistory
        val expectedDeviceId = requestedDeviceId
        stopScan()
        disconnectLink()
        // The token is taken after disconnectLink has invalidated the previous one, so only this
        // attempt can publish.
        val connectionToken = connectionGate.begin(sessionId)
        mutable.update {
            it.copy(
                phase = DiscoveryPhase.CONNECTING,
                target = current,
                connectedDevice = null,
                error = null,
            )
        }
        connectJob = scope.launch {
            // Mutable holder shared with beginConnectionBody. Whatever link it still holds is
            // closed in finally, also on timeout or cancellation.
            val acquired = Ref.ObjectRef<ProjectorLink?>()
            try {
                withTimeout(60_000L) {
                    beginConnectionBody(this@DeviceCoordinator, connectionToken, current, acquired, history, expectedDeviceId)
                }
            } catch (timeout: TimeoutCancellationException) {
                if (accepts(connectionToken, connectionGate)) mutable.update { it.copy(phase = DiscoveryPhase.FAILED, error = "蓝牙连接超时，请靠近投影仪后重新搜索。") }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (accepts(connectionToken, connectionGate)) {
                    mutable.update {
                        it.copy(
                            phase = DiscoveryPhase.FAILED,
                            error = error.message ?: "蓝牙连接失败，请重新搜索。",
                        )
                    }
                }
            } finally {
                acquired.element?.close()
            }
        }
    }

    /**
     * Starts discovery for a saved projector.
     */
    fun reconnect(record: AddedProjector) {
        if (!active || !initialized) return
        // Only records present in the loaded catalog can be reconnected. An unknown id does
        // nothing.
        val saved = state.value.catalog.devices.firstOrNull { it.id == record.id } ?: return
        savedPlan.value = SavedReconnectPlan(
            targetName = saved.name,
            displayName = saved.name,
            savedWifi = null,
            expectedDeviceId = saved.deviceId,
            peer = null,
            accountId = accountId,
        )
        exclusion = null
        requestedHistory = WifiOnboardingHistory.SAVED_DEVICE
        requestedDeviceId = saved.deviceId
        mutable.update { it.copy(searchVisible = true, target = null) }
        startDiscovery()
    }

    internal fun reconnectSavedPlan(plan: SavedReconnectPlan): Boolean {
        if (!active || !initialized || plan.accountId != accountId) return false
        // disconnect clears savedPlan, so the plan is stored afterwards.
        disconnect()
        savedPlan.value = plan
        exclusion = null
        searchPaused = false
        requestedHistory = WifiOnboardingHistory.SAVED_DEVICE
        // An empty expected id is treated as no expectation.
        requestedDeviceId = plan.expectedDeviceId?.takeIf(String::isNotEmpty)
        mutable.update {
            it.copy(
                searchVisible = false,
                target = null,
                error = null,
            )
        }
        // The plan stays stored even though this path reports FAILED and returns false.
        if (plan.targetName == null) {
            mutable.update {
                it.copy(
                    phase = DiscoveryPhase.FAILED,
                    error = "缺少这台设备的蓝牙记录，请通过“添加设备”重新选择这台投影仪。",
                )
            }
            return false
        }
        startDiscovery()
        return true
    }

    /**
     * Drops the current connection and opens the search for another projector.
     */
    fun chooseAnother() {
        disconnect()
        openSearch()
    }

    /**
     * Keeps the connection only if it is live and identified as [deviceId], or if a saved plan for
     * [deviceId] is still pending; otherwise disconnects.
     */
    internal fun retainForVerifiedLan(deviceId: String): Boolean {
        // A live link counts when it is connected and its verified id, or failing that its saved
        // id, equals deviceId. Otherwise the call keeps only a pending plan for this account with
        // deviceId, a peer and a target name. Any live peer that failed the first test
        // disconnects.
        val peer = live.value
        val ready = peer?.link?.connected?.value == true &&
            (peer.verifiedDeviceId ?: peer.savedDeviceId) == deviceId
        if (ready) return true
        val plan = savedPlan.value
        if (peer != null || plan == null || plan.accountId != accountId ||
            plan.expectedDeviceId != deviceId || plan.peer == null || plan.targetName == null
        ) {
            disconnect()
            return false
        }
        return true
    }

    fun closeSearch() {
        savedPlan.value = null
        stopScan()
        // Only a connection still being set up is cancelled; an established one is kept.
        if (state.value.phase in setOf(DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING)) {
            connectionGate.invalidate()
            connectJob?.cancel()
        }
        mutable.update {
            it.copy(
                phase = if (it.connectedDevice == null) DiscoveryPhase.IDLE else DiscoveryPhase.CONNECTED,
                searchVisible = false,
                target = it.connectedDevice,
                error = null,
            )
        }
    }

    fun pauseDiscovery() {
        // Sets the flag before stopping so that no new scan can start in between.
        searchPaused = true
        stopScan()
    }

    fun resumeDiscovery() {
        searchPaused = false
        // A saved-plan scan hides the search, so resuming never restarts it here.
        if (!state.value.searchVisible || state.value.phase in setOf(
                DiscoveryPhase.CONNECTING,
                DiscoveryPhase.VALIDATING,
                DiscoveryPhase.CONNECTED,
            )
        ) return
        startDiscovery()
    }

    fun disconnect() {
        // Clears the plan first so that startDiscovery cannot be triggered by a stale plan.
        savedPlan.value = null
        stopScan()
        disconnectLink()
        mutable.update { it.copy(phase = DiscoveryPhase.IDLE, connectedDevice = null, target = null, error = null) }
    }

    fun forget(id: String) {
        val record = state.value.catalog.devices.firstOrNull { it.id == id } ?: return
        // The active connection or target is dropped before the record is removed.
        if (record.address == state.value.connectedDevice?.address || record.address == state.value.target?.address) disconnect()
        scope.launch {
            if (!ownsAccount()) return@launch
            // Bumped before the write so that a pending init read or reload discards its older
            // catalog.
            catalogRevision++
            try {
                val next = withContext(io) {
                    catalogStore.update(sessionId) { current -> current.forget(id) }
                }
                // A null result leaves the shown catalog unchanged. Write errors below only set an
                // error message.
                if (ownsAccount() && next != null) mutable.update { it.copy(catalog = next) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (ownsAccount()) mutable.update { it.copy(error = "无法保存设备记录，请重试。") }
            }
        }
    }

    /** Removes the device record and waits until the updated catalog is stored. */
    suspend fun forgetConfirmed(id: String) {
        // A session that is no longer current and a store update returning null both surface as
        // CancellationException. An unknown id returns quietly.
        if (!ownsAccount()) throw CancellationException()
        val record = state.value.catalog.devices.firstOrNull { it.id == id } ?: return
        if (record.address == state.value.connectedDevice?.address ||
            record.address == state.value.target?.address
        ) disconnect()
        catalogRevision++
        val next = withContext(io) {
            catalogStore.update(sessionId) { current -> current.forget(id) }
        } ?: throw CancellationException()
        if (!ownsAccount()) throw CancellationException()
        mutable.update { it.copy(catalog = next) }
    }

    /**
     * Reloads the device catalog from local storage; a newer catalog change discards this result.
     */
    suspend fun reloadLocalCatalog() {
        if (!ownsAccount()) throw CancellationException()
        // If another write bumps the revision during the read, the result is dropped. Example:
        // reload takes revision 5, forget makes it 6, and this call throws CancellationException.
        val revision = ++catalogRevision
        val next = withContext(io) { catalogStore.read(sessionId) }
        if (!ownsAccount() || revision != catalogRevision) throw CancellationException()
        mutable.update { it.copy(catalog = next) }
    }

    @Throws(BluetoothFailure::class)
    suspend fun link(): ProjectorLink {
        if (!ownsAccount()) throw CancellationException()
        // Only a link that is currently connected is returned. A closed or missing link throws
        // BluetoothFailure.
        return currentLink?.takeIf { it.connected.value }
            ?: throw BluetoothFailure("请先连接设备，再开始投图。")
    }

    suspend fun confirmIdentity(context: PowerContext, deviceId: String): Boolean {
        if (!ownsAccount()) return false
        if (live.value?.context != context) return false
        // The calling job is captured so that current() sees this call being cancelled.
        val identityJob = currentCoroutineContext()[Job]

        // The identity may only be stored while this call and the same live connection are still current.
        fun current(): Boolean =
            identityJob?.isActive != false && active && live.value?.context == context &&
                live.value?.link?.connected?.value == true

        val normalized = ProjectorProtocol.normalizeId(deviceId)
        // Ids that do not normalize to 12 characters, or that are all zeros, are rejected before
        // anything is written.
        if (normalized.length != 12 || normalized.all { it == '0' }) return false
        catalogRevision++
        val next = withContext(io) {
            // updateGuarded receives current() so the store can refuse the write if the connection
            // changes meanwhile.
            catalogStore.updateGuarded(sessionId, { current() }, { it.associate(context.address, normalized) })
        } ?: return false
        if (!ownsAccount() || !current()) return false
        mutable.update { it.copy(catalog = next) }
        live.value = live.value?.copy(verifiedDeviceId = normalized)
        // true only when the stored selection now points at this address and id.
        return next.selected?.address == context.address && next.selected?.deviceId == normalized
    }

    /**
     * Applies the firmware check result only to the live connection for [context].
     */
    suspend fun confirmFirmwareVersion(context: PowerContext, modern: Boolean): Boolean {
        if (!ownsAccount()) return false
        val peer = live.value
        if (peer == null || peer.context != context || !peer.link.connected.value) return false
        firmwareBlocked.value = !modern
        // A modern firmware binds power control to this link, anything else unbinds it and blocks.
        if (modern) power.bind(context, peer.link) else power.bind(null, null)
        return true
    }

    @Throws(LanException::class)
    suspend fun prepareDashboardShutdown(expectedDeviceId: String) {
        // Shutdown passes preserveObserved as false, while removal passes true. Both use the same
        // checks in prepareDashboardControl.
        prepareDashboardControl(expectedDeviceId, preserveObserved = false)
    }

    internal fun rejectSavedIdentity(context: PowerContext) {
        // Acts only on the live connection this context belongs to, so a stale rejection is
        // ignored.
        if (live.value?.context != context) return
        disconnect()
        mutable.update {
            it.copy(
                phase = DiscoveryPhase.FAILED,
                error = "设备标识与已添加记录不一致，已停止连接。",
            )
        }
    }

    @Throws(LanException::class)
    suspend fun prepareDashboardRemoval(expectedDeviceId: String) {
        prepareDashboardControl(expectedDeviceId, preserveObserved = true)
    }

    private fun knownRemovalPeer(expectedDeviceId: String): WifiLiveConnection? {
        val peer = live.value ?: return null
        if (!peer.link.connected.value) return null
        val expected = ProjectorProtocol.normalizeId(expectedDeviceId)
        // A verified id wins. Otherwise the catalog record with the same address is used. The
        // expected id must normalize to 12 characters that are not all zeros.
        val actual = peer.verifiedDeviceId ?: state.value.catalog.devices
            .firstOrNull { it.address == peer.device.address }
            ?.deviceId
        return peer.takeIf { expected.length == 12 && expected.any { value -> value != '0' } && actual == expected }
    }

    @Throws(LanException::class)
    private suspend fun prepareDashboardControl(expectedDeviceId: String, preserveObserved: Boolean) {
        if (!ownsAccount()) throw CancellationException()
        // With no connected peer there is nothing to prepare, so the call returns without error.
        live.value?.takeIf { it.link.connected.value } ?: return
        val verified = knownRemovalPeer(expectedDeviceId)
            ?: throw LanException(LanError.BUSY)
        // An unverified peer, a busy shared lease or a refusal from the power controller are all
        // reported as BUSY.
        if (operationLease.inUse || !power.prepareForShutdown(verified.context, preserveObserved)) {
            throw LanException(LanError.BUSY)
        }
    }

    suspend fun confirmsWifiDisconnectedForRemoval(expectedDeviceId: String): Boolean {
        if (!ownsAccount()) return false
        val peer = knownRemovalPeer(expectedDeviceId) ?: return false
        if (operationLease.inUse || !power.prepareForShutdown(peer.context, true)) {
            return false
        }
        // Asks the projector for its device information within 2.5 s.
        val frame = peer.link.exchange(
            command = 0x0010,
            responseCommand = 0x0090,
            timeoutMs = 2_500L,
        )
        // Throws if this call was cancelled during the exchange, before any state is touched.
        currentCoroutineContext().ensureActive()
        // The connection may have been replaced during the exchange, so account, context and link
        // are checked again.
        if (!ownsAccount() || live.value?.context != peer.context || !peer.link.connected.value) return false
        val info = ProjectorProtocol.deviceInfo(frame)
        val actual = ProjectorProtocol.normalizeId(info.deviceId)
        if (actual.length == 12 && actual.any { it != '0' }) {
            live.value = live.value?.copy(verifiedDeviceId = actual)
        }
        // Succeeds only when the reported id matches the expected one and the reported IP address
        // equals this fixed literal.
        return actual == ProjectorProtocol.normalizeId(expectedDeviceId) &&
            info.ipAddress == "192.168.68.1"
    }

    internal fun scanCollector(token: DeviceSessionToken, started: Long) = DiscoveryObservationCollector(this, token, started)

    internal val currentContext: PowerContext?
        get() = live.value?.context

    internal fun stopScan() {
        // The gate is invalidated before the job is cancelled, so the scan's accepts checks fail
        // even before cancellation reaches it.
        discoveryGate.invalidate()
        scanJob?.cancel()
        scanJob = null
    }

    private fun disconnectLink() {
        connectionGate.invalidate()
        connectJob?.cancel()
        linkMonitor?.cancel()
        // Power is unbound and live cleared before the link is closed, so nothing drives a link
        // while it closes.
        power.bind(null, null)
        live.value = null
        firmwareBlocked.value = false
        currentLink?.close()
        currentLink = null
    }

    fun deactivate() {
        // active goes false first so that any ownsAccount running concurrently reports false. The
        // coordinator is not reactivated afterwards.
        active = false
        stopScan()
        disconnectLink()
        catalogStore.deactivate(sessionId)
        savedPlan.value = null
        registry.clear()
        mutable.value = DeviceUiState()
    }

}
