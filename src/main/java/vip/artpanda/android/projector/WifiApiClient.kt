/*
 * Drives a one-request-at-a-time Wi-Fi provisioning exchange with a single peer over a shared
 * transport. Each public call claims a busy flag, sends frames built by WifiApiProtocol, rejects
 * replies from any other peer and decodes each reply against its operation, id and sequence.
 * Capabilities are read once and cached. connect sends credentials only after the checkpoint gate
 * releases and records the transaction id, then polls RESULT until the device reports the same
 * SSID bytes or the deadline passes. resume polls an already submitted id the same way.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Owns the absolute caller deadline and the strict one-request protocol state machine.
 */
class WifiApiClient(
    private val transport: WifiTransport,
    private val peer: String,
    private val elapsed: () -> Long,
    private val requestTimeout: Long = 1500L,
    private val pollInterval: Long = 500L
) {
    /**
     * Set only after an OK CAPABILITIES reply and never cleared, so later calls reuse it without a
     * round trip.
     */
    private var capabilities: WifiApiReply? = null
    /**
     * Set by enter and cleared in each public method's finally, so an overlapping call fails with
     * BUSY instead of interleaving frames.
     */
    private var running = false
    /**
     * Ids already submitted with START. connect refuses a repeated id, so credentials go out at
     * most once per id for this client.
     */
    private val submitted = LinkedHashSet<Long>()

    /**
     * Called before each public method's try block. A BUSY throw therefore skips that method's
     * finally and leaves the active call's flag set. A cancelled caller never claims the flag.
     */
    private suspend fun enter() {
        currentCoroutineContext().ensureActive()
        if (running) throw WifiApiException(WifiApiError.BUSY)
        running = true
    }

    private suspend fun exchange(
        operation: WifiApiProtocol.Operation,
        id: Long = 0,
        ssid: String? = null,
        password: String? = null,
        security: Int = 2
    ): WifiApiReply {
        currentCoroutineContext().ensureActive()
        // Each request gets a fresh sequence number, which the reply decode checks against.
        val seq = transport.reserveSequence()
        val frame = WifiApiProtocol.request(operation, id, seq, ssid, password, security)
        try {
            val response = transport.exchange(frame, requestTimeout)
            currentCoroutineContext().ensureActive()
            // A frame from another peer fails as WRONG_DEVICE even though the exchange itself
            // completed.
            if (response.peer != peer) throw WifiScanException(WifiScanError.WRONG_DEVICE)
            return WifiApiReply.decode(WifiWire.decode(response.frame), operation, id, seq)
        } finally {
            // Zeroing runs on success and failure alike, so the request bytes, which can include
            // the password, are wiped after every exchange.
            frame.fill(0)
        }
    }

    /**
     * Retries exactly once, and only on TIMED_OUT. A second timeout or any other error propagates.
     */
    private suspend fun query(operation: WifiApiProtocol.Operation, id: Long = 0): WifiApiReply =
        try { exchange(operation, id) } catch (error: WifiScanException) {
            if (error.kind != WifiScanError.TIMED_OUT) throw error
            exchange(operation, id)
        }

    private suspend fun readCapabilities(): WifiApiReply {
        capabilities?.let { return it }
        return try {
            val reply = query(WifiApiProtocol.Operation.CAPABILITIES)
            if (reply.result != WifiApiProtocol.ResultCode.OK)
                throw WifiApiException(WifiApiError.REMOTE, reply.result)
            capabilities = reply
            reply
        } catch (error: WifiScanException) {
            // A timeout that survives the retry becomes CAPABILITIES_UNAVAILABLE. A non-OK result
            // throws REMOTE before caching, so the next call asks the device again.
            if (error.kind == WifiScanError.TIMED_OUT) throw WifiApiException(WifiApiError.CAPABILITIES_UNAVAILABLE)
            throw error
        }
    }

    suspend fun getCapabilities(): WifiApiReply { enter(); try { return readCapabilities() } finally { running = false } }

    suspend fun getStatus(): WifiApiReply { enter(); try { return query(WifiApiProtocol.Operation.STATUS) } finally { running = false } }

    suspend fun getResult(id: Long): WifiApiReply { enter(); try { return query(WifiApiProtocol.Operation.RESULT, id) } finally { running = false } }

    /**
     * Submits the credentials once after [checkpoint] releases, then polls until the device
     * connects or the deadline passes.
     */
    @Throws(WifiApiException::class, WifiScanException::class)
    suspend fun connect(
        ssid: String,
        password: String,
        security: Int,
        transactionId: Long,
        timeoutMs: Long = 65_000L,
        checkpoint: suspend () -> Unit,
        progress: suspend (WifiApiReply) -> Unit = {}
    ): WifiApiReply {
        enter()
        try {
            WifiApiProtocol.validate(ssid, password, security)
            // Ids must fit in 32 unsigned bits (1 to 4294967295), and timeoutMs may be at most
            // 180000.
            if (transactionId !in 1..0xFFFF_FFFFL || transactionId in submitted ||
                timeoutMs !in 1..180_000L
            ) throw WifiApiException(WifiApiError.INVALID_REPLY)
            val caps = readCapabilities()
            if (!caps.supportsProvisioning) throw WifiApiException(WifiApiError.UNSUPPORTED)
            // Nothing is sent until validation and the capability check pass and the caller's
            // checkpoint releases.
            WifiCheckpointGate.await(checkpoint)
            currentCoroutineContext().ensureActive()
            // Recorded before sending, so a START that fails still blocks reuse of the same id;
            // resume is the way to keep polling it.
            submitted += transactionId
            val first = try {
                // START is sent once. On timeout, a RESULT query for the same id stands in for its
                // reply. If that also times out after its own retry, the outcome is
                // RESULT_UNCONFIRMED.
                exchange(WifiApiProtocol.Operation.START, transactionId, ssid, password, security)
            } catch (error: WifiScanException) {
                if (error.kind == WifiScanError.TIMED_OUT) {
                    try { query(WifiApiProtocol.Operation.RESULT, transactionId) } catch (repair: WifiScanException) {
                        if (repair.kind == WifiScanError.TIMED_OUT)
                            throw WifiApiException(WifiApiError.RESULT_UNCONFIRMED)
                        throw repair
                    }
                } else throw error
            }
            // The reply is reported before its result is checked, so the caller also sees failing
            // replies.
            progress(first)
            if (first.result != WifiApiProtocol.ResultCode.OK)
                throw WifiApiException(WifiApiError.REMOTE, first.result)
            val expected = ssid.encodeToByteArray()
            if (first.connected) {
                if (!first.ssidBytes.contentEquals(expected))
                    throw WifiApiException(WifiApiError.WRONG_SSID)
                return first
            }
            // IDLE is accepted only here; during polling, waitInternal allows just ASSOCIATING and
            // OBTAINING_IP.
            if (first.state !in setOf(WifiApiProtocol.State.IDLE, WifiApiProtocol.State.ASSOCIATING,
                    WifiApiProtocol.State.OBTAINING_IP)
            ) throw WifiApiException(WifiApiError.INVALID_REPLY)
            // Attempt 0 is passed as null, so the first nonzero attempt seen while polling becomes
            // the pinned one.
            return waitInternal(transactionId, expected, first.attempt.takeIf { it != 0L }, timeoutMs, progress)
        } finally {
            running = false
        }
    }

    /** Polls an already submitted transaction until the device connects or the deadline passes. */
    @Throws(WifiApiException::class, WifiScanException::class)
    suspend fun resume(
        id: Long,
        expectedSsid: ByteArray,
        timeoutMs: Long = 65_000L,
        progress: suspend (WifiApiReply) -> Unit = {}
    ): WifiApiReply {
        enter()
        try {
            if (id !in 1..0xFFFF_FFFFL || timeoutMs !in 1..180_000L)
                throw WifiApiException(WifiApiError.INVALID_REPLY)
            return waitInternal(id, expectedSsid, null, timeoutMs, progress)
        } finally {
            running = false
        }
    }

    @Throws(WifiApiException::class, WifiScanException::class)
    private suspend fun waitInternal(
        id: Long,
        expected: ByteArray,
        initialAttempt: Long?,
        timeout: Long,
        progress: suspend (WifiApiReply) -> Unit
    ): WifiApiReply {
        // The deadline is fixed when polling starts. For example, elapsed 10000 and timeout 65000
        // give a deadline of 75000, and time spent in request timeouts counts against it.
        val deadline = elapsed() + timeout
        var attempt = initialAttempt
        while (true) {
            if (elapsed() >= deadline) throw WifiApiException(WifiApiError.RESULT_UNCONFIRMED)
            currentCoroutineContext().ensureActive()
            val reply = try { exchange(WifiApiProtocol.Operation.RESULT, id) }
            catch (error: WifiScanException) {
                // A timed-out poll goes straight back to the deadline check, without the delay.
                if (error.kind == WifiScanError.TIMED_OUT) continue else throw error
            }
            progress(reply)
            if (reply.result != WifiApiProtocol.ResultCode.OK)
                throw WifiApiException(WifiApiError.REMOTE, reply.result)
            // Once pinned, any different attempt, including 0, fails. For example, pinned 5 and
            // reply 0 throws INVALID_REPLY.
            if (attempt != null && reply.attempt != attempt)
                throw WifiApiException(WifiApiError.INVALID_REPLY)
            if (reply.attempt != 0L) attempt = reply.attempt
            if (reply.connected) {
                if (!reply.ssidBytes.contentEquals(expected))
                    throw WifiApiException(WifiApiError.WRONG_SSID)
                return reply
            }
            if (reply.state !in setOf(WifiApiProtocol.State.ASSOCIATING, WifiApiProtocol.State.OBTAINING_IP))
                throw WifiApiException(WifiApiError.INVALID_REPLY)
            // Sleeps for whichever is shorter, the poll interval or the remaining time. With 200
            // ms left it sleeps 200 ms, so the next check lands on the deadline rather than past
            // it.
            delay(minOf(pollInterval, (deadline - elapsed()).coerceAtLeast(0)))
        }
    }
}
