/*
 * Provisions a projector's Wi-Fi over its Bluetooth link and publishes progress through `state`.
 * `start` sends the SSID and password, waits, then reads the device's identity over Bluetooth and
 * checks over the LAN that the projector is on the chosen network. `recheck` repeats only that
 * confirmation for an attempt still recorded in `pending`. `revision` works as a generation token:
 * `bind`, `begin`, `stopWaiting` and `reset` each increment it, and launched work rechecks it
 * around suspensions so that superseded work stops without touching state. While `pending` matches
 * the peer and account, failures are reported as uncertain rather than as wrong input.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class LegacyWifiProvisioningCoordinator(
    private val account: String,
    private val scope: CoroutineScope,
    private val lan: ProjectorLan,
    elapsed: () -> Long,
    private val isCurrentAccount: suspend () -> Boolean,
    private val stopDiscovery: suspend () -> Unit = {}
) {
    private val mutable = MutableStateFlow(WifiProvisionState())
    val state = mutable.asStateFlow()

    private val exchange = LegacyWifiExchange(elapsed)

    // Work proceeds only while this still has the same context (by equality) and the same link (by
    // identity) as the connection captured when the work began.
    private var connection: WifiLiveConnection? = null

    private var job: Job? = null
    // Incremented to invalidate running work; each launched job keeps the value current at its
    // launch as its token.
    private var revision = 0L
    // Becomes false only in `deactivate` and is never set back, so `start` and `recheck` refuse
    // from then on.
    private var active = true
    // Records an attempt whose credentials may have reached the device; it survives rebinding only
    // to the same device address, so `recheck` can still confirm after a reconnect.
    private var pending: PendingLegacyWifi? = null

    fun bind(value: WifiLiveConnection?) {
        // If only the wrapper object changed, for example a new instance with the same context and
        // link, it is swapped in without cancelling work.
        val changed = connection?.context != value?.context || connection?.link !== value?.link
        if (!changed) {
            connection = value
            return
        }
        revision += 1
        job?.cancel(); job = null
        connection = value
        // Binding to null keeps `pending`; binding a different device drops it.
        if (value != null && pending?.peer != value.device.address) pending = null
        mutable.value = WifiProvisionState()
    }

    private fun owns(peer: WifiLiveConnection, token: Long) =
        active && revision == token &&
            connection?.context == peer.context &&
            connection?.link === peer.link

    // Ownership loss returns false quietly, whereas a disconnected link throws `BluetoothFailure`,
    // which `begin` turns into a FAILED state.
    private suspend fun accepts(peer: WifiLiveConnection, token: Long): Boolean {
        coroutineContext.ensureActive()
        if (!owns(peer, token)) return false
        // Ownership is checked again because the account lookup may suspend.
        val currentAccount = isCurrentAccount()
        if (!owns(peer, token)) return false
        // A non-current account shuts the coordinator down through `deactivate`, which also
        // cancels the running job.
        if (!currentAccount) { deactivate(); return false }
        if (!peer.link.connected.value) throw BluetoothFailure("投影仪蓝牙连接已断开，请重新搜索设备。")
        return true
    }

    private suspend fun requireCurrent(peer: WifiLiveConnection, token: Long) {
        // This turns a refusal into cancellation, which `begin` rethrows so no failure message is
        // shown.
        if (!accepts(peer, token)) throw CancellationException()
    }

    fun start(ssid: String, password: String, capabilities: WifiApiReply?): Boolean {
        if (!active || state.value.busy) return false
        val peer = connection?.takeIf { it.link.connected.value } ?: return false
        // Any non-null capabilities reply is treated as unsupported; only null proceeds to form
        // validation.
        val error = when {
            capabilities != null -> WifiApiException(WifiApiError.UNSUPPORTED).message
            else -> WifiOnboardingPolicy.formError(ssid, password, 2, false)
        }
        if (error != null) {
            mutable.value = WifiProvisionState(WifiProvisionPhase.FAILED, ssid, message = error)
            return false
        }
        // Clearing `pending` here stops an earlier attempt from marking this attempt's failures as
        // uncertain.
        pending = null
        begin(peer, ssid) { channel, token ->
            requireCurrent(peer, token)
            val request = ProjectorProtocol.wifiConfiguration(channel.nextSequence(), ssid, password)
            // This is set before sending, so a lost acknowledgement still leaves the attempt
            // marked uncertain. The expected ID prefers the verified ID and falls back to the
            // saved ID only for `SAVED_DEVICE` history; otherwise it is null and the ID check is
            // skipped.
            pending = PendingLegacyWifi(
                peer = peer.device.address,
                account = account,
                ssid = ssid,
                expectedDeviceId = peer.verifiedDeviceId
                    ?: peer.savedDeviceId.takeIf { peer.history == WifiOnboardingHistory.SAVED_DEVICE }
            )
            try {
                val ack = exchange.request(channel, request, 6, { accepts(peer, token) })
                val code = ProjectorProtocol.responseCode(ack, 160)
                // An explicit non-zero code means the device refused, so `pending` is cleared and
                // the failure offers re-entry instead of a status check.
                if (code != 0) {
                    pending = null
                    throw LegacyWifiRejected(code)
                }
            } finally {
                // Zeroes the request bytes, which contain the password, whether the exchange
                // succeeded or threw.
                request.fill(0)
            }
            requireCurrent(peer, token)
            mutable.update { it.copy(phase = WifiProvisionPhase.WAITING, progressTitle = "正在连接 Wi-Fi") }
            delay(4_000)
            readAndVerify(channel, peer, token)
        }
        return true
    }

    fun recheck(): Boolean {
        if (!active || state.value.busy) return false
        val peer = connection?.takeIf { it.link.connected.value } ?: return false
        val expected = pending?.takeIf { it.peer == peer.device.address && it.account == account }
            ?: return false
        begin(peer, expected.ssid) { channel, token -> readAndVerify(channel, peer, token) }
        return true
    }

    private fun begin(
        peer: WifiLiveConnection,
        ssid: String,
        action: suspend (BleOperation, Long) -> Unit
    ) {
        // The old job is cancelled and `revision` bumped before launching, so its `owns` checks
        // fail. The new coroutine joins it first so its cleanup finishes before the link is
        // reused.
        val previous = job
        previous?.cancel()
        revision += 1
        val token = revision
        mutable.value = WifiProvisionState(WifiProvisionPhase.SENDING, ssid, progressTitle = "正在连接 Wi-Fi")
        job = scope.launch {
            try {
                previous?.join()
                requireCurrent(peer, token)
                stopDiscovery()
                requireCurrent(peer, token)
                peer.link.operation { action(this, token) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(peer, token)) {
                    // Uncertain means credentials may have been applied, so the message asks for a
                    // status check instead of showing the raw error.
                    val uncertain = pending?.peer == peer.device.address &&
                        pending?.account == account
                    mutable.update {
                        it.copy(
                            phase = WifiProvisionPhase.FAILED,
                            progressTitle = null,
                            message = if (uncertain) "暂未确认投影仪是否已加入所选网络，请重新检查连接结果。"
                            else error.message ?: "配网数据无法编码，请核对网络名称后重试。",
                            recovery = if (uncertain) WifiRecovery.CHECK_DEVICE_STATUS else WifiRecovery.REENTER_WIFI,
                            ready = null
                        )
                    }
                }
            } finally {
                // Only the newest job clears `job`; a job superseded by a later `begin` leaves it
                // alone.
                if (revision == token) job = null
            }
        }
    }

    private suspend fun readAndVerify(channel: BleOperation, peer: WifiLiveConnection, token: Long) {
        requireCurrent(peer, token)
        val expected = pending?.takeIf { it.peer == peer.device.address && it.account == account }
            ?: throw CancellationException()
        mutable.update { it.copy(phase = WifiProvisionPhase.WAITING, progressTitle = "正在确认连接结果") }
        val request = ProjectorProtocol.deviceInfoRequest(channel.nextSequence())
        val response = exchange.request(channel, request, 12, { accepts(peer, token) })
        val info = ProjectorProtocol.deviceInfo(response)
        val deviceId = ProjectorProtocol.normalizeId(info.deviceId)
        // After normalization the ID must be exactly 12 characters; otherwise it fails as
        // `INVALID_IDENTITY`.
        if (deviceId.length != 12) throw LanException(LanError.INVALID_IDENTITY)
        expected.expectedDeviceId?.let {
            if (deviceId != ProjectorProtocol.normalizeId(it)) throw LanException(LanError.IDENTITY_MISMATCH)
        }
        requireCurrent(peer, token)
        lan.identity(info.ipAddress, deviceId)
        requireCurrent(peer, token)
        val networks = lan.networks(info.ipAddress)
        requireCurrent(peer, token)
        val current = DeviceWifiPolicy.currentSsid(networks, peer.device.name)
        // SSIDs are compared as UTF-8 bytes; a missing current network counts as a mismatch.
        if (current == null || !current.encodeToByteArray().contentEquals(expected.ssid.encodeToByteArray()))
            throw LanException(LanError.IDENTITY_MISMATCH)
        // `pending` is cleared only after the LAN confirms the network.
        pending = null
        mutable.value = WifiProvisionState(
            WifiProvisionPhase.READY,
            current,
            "Wi-Fi 已连接",
            ready = ProjectorNetworkConnection(peer.device, current, info.ipAddress, deviceId)
        )
    }

    fun stopWaiting() {
        // Does nothing when idle. Otherwise it invalidates and cancels the job, and reports
        // uncertainty only if credentials may already have been sent.
        if (!state.value.busy) return
        revision += 1
        job?.cancel(); job = null
        mutable.update {
            if (pending == null) WifiProvisionState()
            else it.copy(
                phase = WifiProvisionPhase.FAILED,
                progressTitle = null,
                message = "已停止等待；设备配网可能仍在继续，请查询原结果。",
                recovery = WifiRecovery.CHECK_DEVICE_STATUS,
                ready = null
            )
        }
    }

    fun reset() {
        revision += 1
        job?.cancel(); job = null
        pending = null
        mutable.value = WifiProvisionState()
    }

    // The order matters: `reset` cancels work and clears state, and the connection is dropped
    // afterwards. A later `bind` can store a connection, but nothing restarts.
    fun deactivate() {
        active = false
        reset()
        connection = null
    }
}
