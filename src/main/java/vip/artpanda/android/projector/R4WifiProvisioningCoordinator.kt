/*
 * Drives Wi-Fi provisioning of a projector over a bound Bluetooth link and publishes every step as
 * a StateFlow of WifiProvisionState. bind installs a live connection and loads any stored
 * checkpoint for it. start verifies the device identity, saves a checkpoint before the credentials
 * go out and sends them; resume re-checks a pending transaction or, after some failures, only the
 * current status. Both paths end in confirmCurrent, which checks the device's reported status
 * against the checkpoint before marking READY. A revision counter is bumped whenever work is
 * superseded, and launched work passes its token through owns/accepts before each state change, so
 * stale jobs cannot publish.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * session scopes every checkpoint store call; account is matched against loaded checkpoints and
 * written into new ones.
 */
internal class R4WifiProvisioningCoordinator(
    private val session: String,
    private val account: String,
    private val scope: CoroutineScope,
    private val checkpoints: WifiTransactionStore,
    internal val elapsed: () -> Long,
    private val isCurrentAccount: suspend () -> Boolean,
    internal val stopDiscovery: suspend () -> Unit = R4WifiProvisioningCoordinatorIdle(),
    private val wallClock: () -> Long = R4WifiProvisioningCoordinatorClock(),
    private val transactionId: () -> Long = R4WifiProvisioningCoordinatorTransactionSource(WifiTransactionIds),
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    private val mutable = MutableStateFlow(WifiProvisionState())
    val state: StateFlow<WifiProvisionState> = mutable.asStateFlow()
    /**
     * Set to false only by deactivate and never back to true, so after that the coordinator
     * rejects start, resume and new bind work.
     */
    private var active = true

    private var connection: WifiLiveConnection? = null
    internal var job: Job? = null
    // Bumped whenever the running work is superseded; jobs compare their token against it.
    internal var revision = 0L
    /**
     * Set by finishFailure for result codes where the original transaction cannot be resumed, so
     * the next resume only queries status. Reset by start, bind and a confirmed success.
     */
    private var currentStatusOnly = false
    /**
     * Transaction id whose checkpoint was saved during this coordinator's run; passed to
     * history.allowsTransaction when loading checkpoints, and cleared on rebind, success,
     * definitive remote failure and deactivate.
     */
    private var submittedInFlow: Long? = null

    init { checkpoints.activate(session, account) }

    fun bind(value: WifiLiveConnection?) {
        require(value == null || value.context.accountSession == session)
        // Same context, link identity and history counts as the same live connection: only the
        // reference is refreshed, and the running job and state are kept.
        if (connection?.context == value?.context && connection?.link === value?.link && connection?.history === value?.history) {
            connection = value
            return
        }
        // The bump makes tokens held by older jobs fail owns before those jobs are cancelled.
        revision += 1
        job?.cancel()
        job = null
        connection = value
        submittedInFlow = null
        currentStatusOnly = false
        mutable.value = WifiProvisionState()
        // With no connection, or after deactivate, the state stays blank and nothing is loaded.
        if (value == null || !active) return
        val token = revision
        job = scope.launch {
            try {
                val pending = loadPending(value)
                // The checkpoint is published only if this bind is still current, so one loaded
                // for a replaced link never appears.
                if (accepts(value, token)) mutable.update { it.copy(pending = pending) }
            } catch (cancelled: CancellationException) {
            } catch (ignored: Exception) {
            } finally {
                // Clears job only if no later bind or begin has already installed its own.
                if (revision == token) job = null
            }
        }
    }

    internal fun owns(peer: WifiLiveConnection, token: Long): Boolean =
        active && revision == token && connection?.context == peer.context && connection?.link === peer.link

    /**
     * Ownership is checked before and after the suspending account check because bind, begin or
     * deactivate may run in between. A lost account deactivates the whole coordinator, while a
     * dropped link throws BluetoothFailure instead of returning false.
     */
    internal suspend fun accepts(peer: WifiLiveConnection, token: Long): Boolean {
        coroutineContext.ensureActive()
        if (!owns(peer, token)) return false
        val current = isCurrentAccount()
        if (!owns(peer, token)) return false
        if (!current) {
            deactivate()
            return false
        }
        if (!peer.link.connected.value) throw BluetoothFailure("蓝牙连接已断开")
        return true
    }

    /**
     * Turns a failed ownership or account check into CancellationException so the caller's suspend
     * chain stops.
     */
    internal suspend fun requireCurrent(peer: WifiLiveConnection, token: Long) {
        if (!accepts(peer, token)) throw CancellationException()
    }

    // Stored checkpoint for this device, only if it still belongs to this account and connection history.
    private suspend fun loadPending(peer: WifiLiveConnection): WifiCheckpoint? = withContext(io) {
        val checkpoint = checkpoints.load(session, peer.device.address)
        // A checkpoint is returned only if it matches this device address and account and the
        // connection history allows its transaction id.
        if (checkpoint != null &&
            checkpoint.matches(peer.device.address, account) &&
            peer.history.allowsTransaction(checkpoint.transactionId, submittedInFlow)
        ) checkpoint else null
    }

    /**
     * Returns false without launching when inactive, busy or not connected; a validation error
     * becomes a FAILED state carrying the validator's message. True means the work was launched,
     * not that it succeeded.
     */
    fun start(ssid: String, password: String, security: Int): Boolean {
        if (!active || state.value.busy) return false
        val peer = connection?.takeIf { it.link.connected.value } ?: return false
        try {
            WifiApiProtocol.validate(ssid, password, security)
        } catch (error: Exception) {
            mutable.value = WifiProvisionState(
                WifiProvisionPhase.FAILED,
                ssid,
                message = error.message
            )
            return false
        }
        currentStatusOnly = false
        begin(peer, ssid, false) { transport, client, token ->
            connectPeer(peer, ssid, password, security, transport, client, token)
        }
        return true
    }

    fun resume(): Boolean {
        if (!active || state.value.busy) return false
        val peer = connection?.takeIf { it.link.connected.value } ?: return false
        // Read before begin, which uses the same flag to pick the progress title.
        val statusOnly = currentStatusOnly
        begin(peer, state.value.ssid, true) { transport, client, token ->
            val pending = loadPending(peer) ?: throw WifiApiException(WifiApiError.RESULT_UNCONFIRMED)
            requireCurrent(peer, token)
            // The shown SSID comes from the stored bytes; bytes that do not decode give an empty
            // name.
            mutable.update { it.copy(ssid = WifiWire.utf8(pending.ssidBytes).orEmpty(), pending = pending) }
            // The device must report the identity recorded in the checkpoint; the saved id is
            // offered only when history is SAVED_DEVICE.
            if (WifiPeerVerification.read(
                    transport,
                    peer.device.address,
                    pending.deviceId,
                    peer.savedDeviceId.takeIf { peer.history == WifiOnboardingHistory.SAVED_DEVICE }
                ) != pending.deviceId
            ) throw WifiIdentityMismatch()
            val capabilities = client.getCapabilities()
            if (!capabilities.supportsProvisioning) throw WifiApiException(WifiApiError.UNSUPPORTED)
            // In status-only mode nothing is resent, and the null reply makes confirmCurrent skip
            // its attempt comparison.
            val reply = if (statusOnly) null else client.resume(pending.transactionId, pending.ssidBytes) {
                publishProgress(it, peer, token)
            }
            confirmCurrent(client, peer, pending, reply, token)
        }
        return true
    }

    private fun begin(
        peer: WifiLiveConnection,
        ssid: String,
        resume: Boolean,
        action: suspend (WifiTransport, WifiApiClient, Long) -> Unit
    ) {
        val previous = job
        // The predecessor is cancelled and handed to the run wrapper together with the new token.
        previous?.cancel()
        // Bumped before launching so a still-running predecessor fails owns from now on.
        revision += 1
        val token = revision
        // The pending checkpoint carries over so it stays visible while waiting.
        mutable.value = WifiProvisionState(
            if (resume) WifiProvisionPhase.WAITING else WifiProvisionPhase.SENDING,
            ssid = ssid,
            progressTitle = if (resume) if (currentStatusOnly) "正在查询当前 Wi-Fi 状态" else "正在查询原配网结果" else "正在连接 Wi-Fi",
            pending = state.value.pending
        )
        job = scope.launch { R4WifiProvisioningCoordinatorRun(previous, this@R4WifiProvisioningCoordinator, peer, token, action)(this) }
    }

    internal suspend fun publishProgress(reply: WifiApiReply, peer: WifiLiveConnection, token: Long) {
        requireCurrent(peer, token)
        // Every reply moves the phase to WAITING; a FAILED device state shows the result's own
        // message as the title.
        val title = when (reply.state) {
            WifiApiProtocol.State.IDLE -> "设备已受理"
            WifiApiProtocol.State.ASSOCIATING -> "正在连接 Wi-Fi"
            WifiApiProtocol.State.OBTAINING_IP -> "已关联，正在获取 IP"
            WifiApiProtocol.State.CONNECTED -> "已获取 IP，正在确认当前连接"
            WifiApiProtocol.State.FAILED -> reply.result.message
        }
        mutable.update { it.copy(phase = WifiProvisionPhase.WAITING, progressTitle = title) }
    }

    /**
     * Checks run in order: result OK, connected, SSID bytes equal the checkpoint's, then attempt
     * equal to the connect or resume reply. Any mismatch throws, and the checkpoint is cleared
     * only after all of them pass.
     */
    private suspend fun confirmCurrent(
        client: WifiApiClient,
        peer: WifiLiveConnection,
        pending: WifiCheckpoint,
        initial: WifiApiReply?,
        token: Long
    ) {
        val status = client.getStatus()
        requireCurrent(peer, token)
        mutable.update { it.copy(currentStatus = status) }
        if (status.result != WifiApiProtocol.ResultCode.OK) {
            throw WifiApiException(WifiApiError.REMOTE, status.result)
        }
        if (!status.connected) throw WifiApiException(WifiApiError.RESULT_UNCONFIRMED)
        if (!status.ssidBytes.contentEquals(pending.ssidBytes)) {
            throw WifiApiException(WifiApiError.WRONG_SSID)
        }
        if (initial != null && status.attempt != initial.attempt) {
            throw WifiApiException(WifiApiError.INVALID_REPLY)
        }
        // A failed clear is ignored and success is still reported; ownership is checked again
        // because the clear suspended.
        withContext(io) { runCatching { checkpoints.clear(session, pending) } }
        requireCurrent(peer, token)
        submittedInFlow = null
        currentStatusOnly = false
        mutable.value = WifiProvisionState(
            WifiProvisionPhase.READY,
            status.ssid,
            progressTitle = "Wi-Fi 已连接",
            currentStatus = status,
            ready = ProjectorNetworkConnection(
                peer.device,
                status.ssid,
                status.ipAddress!!,
                pending.deviceId
            )
        )
    }

    /**
     * failureGeneration is the token begin assigned to this run.
     */
    private suspend fun connectPeer(
        peer: WifiLiveConnection,
        ssid: String,
        password: String,
        security: Int,
        transport: WifiTransport,
        client: WifiApiClient,
        failureGeneration: Long,
    ) {
        // The verified identity becomes the checkpoint's deviceId, which resume later requires the
        // device to report again.
        val expectedIdentity = WifiPeerVerification.read(
            transport = transport,
            peer = peer.device.address,
            expected = peer.verifiedDeviceId,
            saved = peer.savedDeviceId.takeIf {
                peer.history == WifiOnboardingHistory.SAVED_DEVICE
            },
        )
        requireCurrent(peer, failureGeneration)
        if (!client.getCapabilities().supportsProvisioning) throw WifiApiException(WifiApiError.UNSUPPORTED)
        // Each attempt gets a fresh transaction id, the SSID as UTF-8 bytes and a wall-clock start
        // time.
        val checkpoint = WifiCheckpoint(
            transactionId = transactionId(),
            peer = peer.device.address,
            deviceId = expectedIdentity,
            accountId = account,
            ssidBytes = ssid.toByteArray(Charsets.UTF_8),
            startedAtMillis = wallClock(),
        )
        val reply = client.connect(
            ssid,
            password,
            security,
            checkpoint.transactionId,
            // Persist the checkpoint before the request goes out, re-checking the peer around the save.
            checkpoint = {
                requireCurrent(peer, failureGeneration)
                withContext(io) { checkpoints.save(session, checkpoint) }
                requireCurrent(peer, failureGeneration)
                submittedInFlow = checkpoint.transactionId
                mutable.update { it.copy(phase = WifiProvisionPhase.WAITING, pending = checkpoint) }
            },
            progress = R4WifiProvisioningCoordinatorPublish(this, peer, failureGeneration),
        )
        // The checkpoint built above is confirmed against the device's current status.
        confirmCurrent(client, peer, checkpoint, reply, failureGeneration)
    }

    /**
     * The default recovery depends on whether a checkpoint survives. Example: REMOTE with
     * AUTHENTICATION_FAILED clears the checkpoint and asks to re-enter Wi-Fi; REMOTE with
     * JOIN_TIMEOUT keeps it and makes the next resume status-only.
     */
    internal suspend fun finishFailure(error: Exception, peer: WifiLiveConnection, token: Long) {
        var pending = loadPending(peer)
        // Ownership is checked after the suspending load and again below after the possible clear.
        if (!owns(peer, token)) return
        var recovery = if (pending == null) WifiRecovery.REENTER_WIFI else WifiRecovery.CHECK_DEVICE_STATUS
        if (error is WifiApiException && error.kind == WifiApiError.REMOTE) {
            when (error.result) {
                WifiApiProtocol.ResultCode.AUTHENTICATION_FAILED,
                WifiApiProtocol.ResultCode.ASSOCIATION_FAILED,
                WifiApiProtocol.ResultCode.DHCP_TIMEOUT,
                WifiApiProtocol.ResultCode.INVALID_ARGUMENT,
                WifiApiProtocol.ResultCode.UNSUPPORTED_SECURITY -> {
                    pending?.let { toClear -> withContext(io) { runCatching { checkpoints.clear(session, toClear) } } }
                    pending = null
                    submittedInFlow = null
                    recovery = WifiRecovery.REENTER_WIFI
                }
                WifiApiProtocol.ResultCode.TRANSACTION_NOT_FOUND,
                WifiApiProtocol.ResultCode.TRANSACTION_EXPIRED,
                WifiApiProtocol.ResultCode.JOIN_TIMEOUT,
                WifiApiProtocol.ResultCode.SUPERSEDED,
                WifiApiProtocol.ResultCode.DISCONNECTED -> currentStatusOnly = true
                else -> Unit
            }
        }
        if (!owns(peer, token)) return
        mutable.update {
            it.copy(
                phase = WifiProvisionPhase.FAILED,
                progressTitle = null,
                message = if (error is CancellationException) STOP_MESSAGE
                else error.message ?: "暂未确认配网结果。",
                recovery = recovery,
                pending = pending,
                ready = null
            )
        }
    }

    /**
     * Does nothing unless busy. The revision bump makes the cancelled job's later updates drop
     * out.
     */
    fun stopWaiting() {
        if (!state.value.busy) return
        revision += 1
        job?.cancel()
        job = null
        mutable.update {
            // Without a checkpoint the state resets; with one it fails with CHECK_DEVICE_STATUS,
            // since the device may still be provisioning.
            if (it.pending == null) WifiProvisionState() else it.copy(
                phase = WifiProvisionPhase.FAILED,
                progressTitle = null,
                message = STOP_MESSAGE,
                recovery = WifiRecovery.CHECK_DEVICE_STATUS,
                ready = null
            )
        }
    }

    /**
     * Permanent: the job stops, the connection is dropped and the store is deactivated for this
     * session.
     */
    fun deactivate() {
        active = false
        revision += 1
        job?.cancel()
        job = null
        connection = null
        submittedInFlow = null
        checkpoints.deactivate(session)
        mutable.value = WifiProvisionState()
    }

    companion object {
        const val STOP_MESSAGE = "已停止等待；设备配网可能仍在继续，请查询原结果。"
    }
}
