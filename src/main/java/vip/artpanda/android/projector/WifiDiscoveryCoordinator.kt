/*
 * Runs one Wi-Fi list load at a time over a bound Bluetooth link and publishes its progress as a
 * state flow. Each load cancels the earlier run and marks the state VERIFYING. It then reads
 * capabilities, status and peer identity, scans, and ends READY with a snapshot or FAILED with a
 * mapped reason. A revision counter, the active flag and the bound connection together decide
 * whether a run still owns the state. Bind, cancel and deactivate change these so that stale runs
 * stop writing.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WifiDiscoveryCoordinator(
    private val session: String,
    account: String,
    private val scope: CoroutineScope,
    private val capabilities: WifiScanCapabilityStore,
    private val elapsed: () -> Long,
    private val isCurrentAccount: suspend () -> Boolean,
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutable = MutableStateFlow(WifiListState())
    val state: StateFlow<WifiListState> = mutable.asStateFlow()

    /**
     * Replaced by bind and cleared by deactivate; owns compares each running load against this
     * value.
     */
    private var connection: WifiLiveConnection? = null
    private var job: Job? = null
    private var active = true
    /**
     * Bumped by every load and cancel, so at most one launched run holds the matching token.
     */
    private var revision = 0L

    init {
        capabilities.activate(session, account)
    }

    /**
     * If the context, link instance and history all match, only the reference is swapped and a
     * running load keeps going; any difference cancels it and resets the state.
     */
    fun bind(value: WifiLiveConnection?) {
        require(value == null || value.context.accountSession == session)
        if (connection?.context == value?.context &&
            connection?.link === value?.link &&
            connection?.history == value?.history
        ) {
            connection = value
            return
        }
        cancel()
        connection = value
        mutable.value = WifiListState()
    }

    fun load() {
        if (!active) return
        // A missing or disconnected link fails at once with DISCONNECTED, and no coroutine is
        // launched.
        val peer = connection?.takeIf { it.link.connected.value } ?: run {
            mutable.value = WifiListState(
                phase = WifiListPhase.FAILED,
                failure = WifiListFailure.DISCONNECTED,
            )
            return
        }
        // The old job is cancelled here but joined inside the new coroutine, so its cleanup
        // finishes first; since the token has already moved on, its handler leaves the new state
        // alone.
        val previous = job
        previous?.cancel()
        val token = ++revision
        // Read when load is called and passed into expected, which also takes the identity stored
        // for this address.
        val existingIdentity = mutable.value.verifiedIdentity
        mutable.update { it.copy(phase = WifiListPhase.VERIFYING, snapshot = null, failure = null) }
        val launched = scope.launch {
            var verifiedIdentity: String? = null
            try {
                previous?.join()
                if (!accepts(peer, token)) return@launch
                val saved = withContext(io) {
                    capabilities.expected(session, peer.device.address, peer.device.name)
                }
                val expected = peer.history.expected(existingIdentity, saved)
                if (!accepts(peer, token)) return@launch
                peer.link.operation {
                    val operation = this
                    val transport = BleWifiTransport(
                        operation,
                        peer.device.address,
                        elapsed,
                        { accepts(peer, token) },
                    )
                    val api = WifiApiClient(transport, peer.device.address, elapsed)
                    var checkedCapabilities: WifiApiReply? = null
                    try {
                        checkedCapabilities = api.getCapabilities()
                        mutable.update { it.copy(capabilities = checkedCapabilities) }
                        if (!checkedCapabilities.supportsScan) {
                            throw WifiApiException(WifiApiError.UNSUPPORTED)
                        }
                    } catch (caught: WifiApiException) {
                        if (caught.kind != WifiApiError.CAPABILITIES_UNAVAILABLE) throw caught
                        mutable.update { it.copy(capabilities = null) }
                        if (expected == null && peer.history != WifiOnboardingHistory.NEW_DEVICE) {
                            throw caught
                        }
                    }
                    // Status is read only after capabilities were confirmed.
                    if (checkedCapabilities != null) {
                        // A failed status read is ignored and does not stop the scan.
                        try {
                            val current = api.getStatus()
                            if (!accepts(peer, token)) throw CancellationException()
                            mutable.update { it.copy(currentStatus = current) }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {}
                    }
                    try {
                        verifiedIdentity = WifiPeerVerification.read(
                            transport,
                            peer.device.address,
                            expected,
                            if (peer.history == WifiOnboardingHistory.SAVED_DEVICE) {
                                // A saved device id is passed only for SAVED_DEVICE history; other
                                // histories pass null.
                                peer.savedDeviceId
                            } else {
                                null
                            },
                        )
                    } catch (caught: WifiScanException) {
                        // A verification timeout is tolerated only when capabilities were
                        // confirmed; the scan then proceeds with verifiedIdentity left null.
                        if (caught.kind != WifiScanError.TIMED_OUT || checkedCapabilities == null) {
                            throw caught
                        }
                    }
                    if (!accepts(peer, token)) throw CancellationException()
                    mutable.update {
                        it.copy(
                            phase = WifiListPhase.SCANNING,
                            verifiedIdentity = verifiedIdentity,
                        )
                    }
                    val snapshot = WifiScanClient(transport, elapsed).scan(peer.device.address, true)
                    if (!accepts(peer, token)) throw CancellationException()
                    // The identity is recorded only when verification returned one, on the io
                    // dispatcher, stamped with wall-clock time.
                    verifiedIdentity?.let {
                        withContext(io) {
                            capabilities.record(
                                session,
                                it,
                                peer.device.address,
                                peer.device.name,
                                wallClock(),
                            )
                        }
                    }
                    if (!accepts(peer, token)) throw CancellationException()
                    mutable.update {
                        it.copy(
                            phase = WifiListPhase.READY,
                            snapshot = snapshot,
                            verifiedIdentity = verifiedIdentity,
                            failure = null,
                        )
                    }
                }
            } catch (caught: CancellationException) {
                // Only the owning run resets to IDLE; a superseded run exits without touching the
                // state.
                if (owns(peer, token)) mutable.update { it.copy(phase = WifiListPhase.IDLE, snapshot = null) }
                throw caught
            } catch (caught: Exception) {
                // A failure from a run that no longer owns the state is dropped.
                if (!owns(peer, token)) return@launch
                val failure = when (caught) {
                    is WifiIdentityMismatch -> WifiListFailure.IDENTITY_MISMATCH
                    is BleBusyException -> WifiListFailure.BUSY
                    is WifiApiException -> when (caught.kind) {
                        WifiApiError.CAPABILITIES_UNAVAILABLE -> WifiListFailure.CAPABILITY_UNCONFIRMED
                        WifiApiError.UNSUPPORTED -> WifiListFailure.UNSUPPORTED
                        WifiApiError.BUSY -> WifiListFailure.BUSY
                        else -> WifiListFailure.UNREADABLE
                    }
                    is WifiScanException -> when (caught.kind) {
                        // If a timeout arrives before any identity was verified, it becomes
                        // IDENTITY_TIMEOUT. If an identity was verified and the scan then timed
                        // out, it becomes SCAN_TIMEOUT.
                        WifiScanError.TIMED_OUT ->
                            if (verifiedIdentity == null) WifiListFailure.IDENTITY_TIMEOUT
                            else WifiListFailure.SCAN_TIMEOUT
                        WifiScanError.WRONG_DEVICE -> WifiListFailure.IDENTITY_MISMATCH
                        WifiScanError.BUSY -> WifiListFailure.BUSY
                        WifiScanError.REMOTE_FAILURE -> when (caught.remoteStatus) {
                            3 -> WifiListFailure.UNSUPPORTED
                            6 -> WifiListFailure.BUSY
                            else -> WifiListFailure.UNREADABLE
                        }
                        else -> WifiListFailure.UNREADABLE
                    }
                    else -> if (caught is BluetoothFailure) WifiListFailure.DISCONNECTED
                    else WifiListFailure.UNREADABLE
                }
                mutable.update {
                    it.copy(
                        phase = WifiListPhase.FAILED,
                        snapshot = null,
                        failure = failure,
                    )
                }
            }
        }
        job = launched
    }

    /**
     * Bumping the revision makes the running job's owns checks fail even before cancellation
     * reaches it. Capabilities, status and identity stay in the state.
     */
    fun cancel() {
        ++revision
        job?.cancel()
        job = null
        mutable.update { it.copy(phase = WifiListPhase.IDLE, snapshot = null, failure = null) }
    }

    suspend fun stopAndJoin() {
        // The job is captured before cancel clears the field, so the caller can still wait for it
        // to finish.
        val active = job
        cancel()
        active?.join()
    }

    fun deactivate() {
        // With active false, later load calls return at once and every owns check fails.
        active = false
        cancel()
        connection = null
        capabilities.deactivate(session)
        mutable.value = WifiListState()
    }

    /**
     * Ownership is checked again after isCurrentAccount because that call suspends, and bind,
     * cancel or a new load may run meanwhile.
     */
    private suspend fun accepts(peer: WifiLiveConnection, token: Long): Boolean {
        if (!owns(peer, token)) return false
        val currentAccount = isCurrentAccount()
        if (!owns(peer, token)) return false
        if (!currentAccount) {
            // An account change deactivates the whole coordinator, not just this run.
            deactivate()
            return false
        }
        // Throwing instead of returning false makes a dropped link surface as a DISCONNECTED
        // failure rather than a silent stop.
        if (!peer.link.connected.value) throw BluetoothFailure("蓝牙连接已断开")
        return true
    }

    /**
     * The context is compared by equality and the link by identity, so a new link object with an
     * equal context still ends ownership.
     */
    private fun owns(peer: WifiLiveConnection, token: Long): Boolean =
        active && revision == token &&
            connection?.context == peer.context &&
            connection?.link === peer.link
}
