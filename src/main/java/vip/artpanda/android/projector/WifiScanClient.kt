/*
 * Runs one remote Wi-Fi scan per call over a WifiTransport, enforcing a wall-clock deadline taken
 * from the injected elapsed clock. The loop sends START until the peer answers. It then polls,
 * feeding each decoded page into a WifiScanAccumulator until the snapshot is complete. Any
 * Exception triggers a single CANCEL exchange whose outcome is recorded in cancellationConfirmed,
 * and then the original error is rethrown. The running and previousSession fields are shared
 * across calls, so overlapping scans and back-to-back reuse of a session id are rejected.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class WifiScanClient(
    private val transport: WifiTransport,
    private val elapsed: () -> Long,
) {
    /**
     * Reset to false when each scan is accepted. It becomes true only when a CANCEL reply comes
     * from the same peer and session with status CANCELLED or EXPIRED.
     */
    var cancellationConfirmed = false
        private set
    private var previousSession: Long? = null
    private var running = false
    suspend fun scan(
        peer: String,
        firmwareConfirmed: Boolean = false,
        timeoutMs: Long = 20_000,
        session: Long = WifiTransactionIds.next(),
    ): WifiScanSnapshot {
        if (!firmwareConfirmed) {
            throw WifiScanException(WifiScanError.FIRMWARE_NOT_CONFIRMED)
        }
        // The session must fit in 1..2^32-1 and the timeout in 1..20000 ms. The session must also
        // differ from the previous accepted call's session, so repeating it immediately fails even
        // after success.
        if (session !in 1L..<(1L shl 32) || timeoutMs !in 1L..20_000L ||
            session == previousSession
        ) {
            throw WifiScanException(WifiScanError.INVALID_REQUEST)
        }
        if (running) {
            throw WifiScanException(WifiScanError.BUSY)
        }
        running = true
        previousSession = session
        cancellationConfirmed = false
        val deadline = elapsed() + timeoutMs
        val accumulator = WifiScanAccumulator(peer, session)
        var operation = WifiScanProtocol.Operation.START
        var starts = 0
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                val sequence = transport.reserveSequence()
                val remaining = deadline - elapsed()
                if (remaining <= 0) {
                    throw WifiScanException(WifiScanError.TIMED_OUT)
                }
                val request = WifiScanProtocol.request(operation, sequence, session, accumulator.nextOffset)
                if (operation == WifiScanProtocol.Operation.START) {
                    starts++
                }
                val exchanged = try {
                    // Each exchange waits at most 1500 ms, or less when the deadline is closer.
                    // For example, 800 ms remaining gives an 800 ms wait.
                    transport.exchange(request, minOf(remaining, 1_500))
                } catch (error: WifiScanException) {
                    // An unanswered exchange is retried; after repeated unanswered starts, switch to polling.
                    if (error.kind != WifiScanError.TIMED_OUT) {
                        throw error
                    }
                    // The first unanswered START is resent, which makes starts 2. A second
                    // unanswered START switches to POLL.
                    if (operation == WifiScanProtocol.Operation.START && starts >= 2) {
                        operation = WifiScanProtocol.Operation.POLL
                    }
                    continue
                }
                currentCoroutineContext().ensureActive()
                // A reply that arrives after the deadline is still treated as a timeout.
                if (elapsed() >= deadline) {
                    throw WifiScanException(WifiScanError.TIMED_OUT)
                }
                if (exchanged.peer != peer) {
                    throw WifiScanException(WifiScanError.WRONG_DEVICE)
                }
                val page = WifiScanPage.decode(WifiWire.decode(exchanged.frame), sequence)
                if (page.session != session) {
                    throw WifiScanException(WifiScanError.WRONG_SESSION)
                }
                when (page.status) {
                    WifiScanProtocol.Status.PENDING -> {
                        // Offset 0 means no page has been accepted yet. PENDING after pages have
                        // arrived is treated as a changed snapshot.
                        if (accumulator.nextOffset != 0) {
                            throw WifiScanException(WifiScanError.INCONSISTENT_SNAPSHOT)
                        }
                        // Waits 500 ms before polling, or only what remains when the deadline is
                        // nearer.
                        delay(minOf(500, (deadline - elapsed()).coerceAtLeast(0)))
                        operation = WifiScanProtocol.Operation.POLL
                    }
                    WifiScanProtocol.Status.PAGE -> {
                        // Accepting a page advances nextOffset, which the next POLL request
                        // carries.
                        accumulator.accept(page, exchanged.peer)
                        if (accumulator.complete) {
                            val snapshot = accumulator.snapshot()
                            running = false
                            return snapshot
                        }
                        operation = WifiScanProtocol.Operation.POLL
                    }
                    else -> throw WifiScanException(WifiScanError.REMOTE_FAILURE, page.status.code)
                }
            }
        } catch (error: Exception) {
            // Best-effort cancel of the remote scan before reporting the original failure.
            try {
                // Coroutine cancellation is an Exception, so it also lands here. ensureActive then
                // skips the CANCEL exchange, but the finally block still clears running.
                currentCoroutineContext().ensureActive()
                val sequence = transport.reserveSequence()
                val cancel = WifiScanProtocol.request(WifiScanProtocol.Operation.CANCEL, sequence, session)
                val exchanged = transport.exchange(cancel, 1_000)
                val page = WifiScanPage.decode(WifiWire.decode(exchanged.frame), sequence)
                cancellationConfirmed = exchanged.peer == peer && page.session == session && page.status in setOf(
                    WifiScanProtocol.Status.CANCELLED,
                    WifiScanProtocol.Status.EXPIRED,
                )
            } catch (ignored: Exception) {
            } finally {
                running = false
            }
            throw error
        } catch (error: Throwable) {
            // Non-Exception throwables skip the remote cancel and only release the busy flag.
            running = false
            throw error
        }
    }
}
