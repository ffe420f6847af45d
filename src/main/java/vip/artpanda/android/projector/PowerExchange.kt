/*
 * Runs one power exchange with a projector over a ProjectorLink, either a query or an ON request,
 * by driving a PowerTransaction until it is no longer busy. The link's operation lease is held for
 * the whole exchange. Inside it, a child coroutine performs each write while the main loop polls
 * for notifications, feeds them to the transaction, and sends any write that tick returns. After
 * each step, a snapshot of the transaction is published through onUpdate. A CancellationException
 * cancels the transaction and is rethrown; a busy lease or any other exception becomes a failed
 * snapshot that is returned.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * elapsed supplies every timestamp given to the transaction, so its timeouts are measured on this
 * clock.
 */
class PowerExchange(private val elapsed: () -> Long) {

    /**
     * Returns the final snapshot; isCurrent is consulted before and after every write and on each
     * loop pass.
     */
    suspend fun run(
        link: ProjectorLink,
        query: Boolean,
        timeoutMs: Long = 1_500,
        isCurrent: suspend () -> Boolean,
        onUpdate: (PowerSnapshot) -> Unit = {},
    ): PowerSnapshot {
        val transaction = PowerTransaction()
        PowerDiagnostics.record {
            "exchange_start mode=${if (query) "QUERY" else "ON"} connected=${link.connected.value}"
        }
        var lastPower: PowerSnapshot? = null
        // onUpdate is called only when the new snapshot differs, by !=, from the last one
        // published.
        fun publish() {
            val snapshot = snapshot(transaction)
            if (snapshot != lastPower) {
                lastPower = snapshot
                PowerDiagnostics.record {
                    "power_state mode=${if (query) "QUERY" else "ON"} phase=${snapshot.phase} " +
                        "observed=${snapshot.observed} reported=${snapshot.reported} failure=${snapshot.failure}"
                }
                onUpdate(snapshot)
            }
        }
        try {
            link.operation { val operation = this
                PowerDiagnostics.record { "power_lease_acquired mode=${if (query) "QUERY" else "ON"}" }
                coroutineScope {
                    var writer: Job? = null
                    // The link is checked again because isCurrent may suspend.
                    suspend fun liveAndCurrent(): Boolean {
                        if (!link.connected.value) return false
                        return isCurrent() && link.connected.value
                    }
                    fun send(request: PowerTransaction.Write) {
                        // Only one write may be in flight. A second send while the first is active
                        // fails the transaction with WRITE_PENDING and closes the link.
                        if (writer?.isActive == true) {
                            transaction.fail(PowerFailure.WRITE_PENDING)
                            link.close()
                            return
                        }
                        writer = launch {
                        try {
                            // If the request is no longer expected, for example after another
                            // write replaced it, the transaction is cancelled rather than sent a
                            // stale frame.
                            if (!liveAndCurrent() || !transaction.expects(request)) {
                                transaction.cancel()
                                return@launch
                            }
                            PowerDiagnostics.record {
                                "power_write seq=${request.sequence} op=${request.operation} " +
                                    "attempt=${request.attempt} frame=" +
                                    request.frame.joinToString(" ") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                            }
                            operation.write(request.frame)
                            PowerDiagnostics.record {
                                "power_write_complete seq=${request.sequence} op=${request.operation}"
                            }
                            // The write suspends, so the link or account may have changed
                            // meanwhile; didWrite records the completion time only if both are
                            // still valid.
                            if (!liveAndCurrent()) {
                                transaction.cancel()
                            } else {
                                transaction.didWrite(request.id, true, elapsed())
                            }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            PowerDiagnostics.record {
                                "power_write_failed seq=${request.sequence} op=${request.operation} " +
                                    "error=${cause::class.java.simpleName} connected=${link.connected.value}"
                            }
                            transaction.fail(
                                if (link.connected.value) PowerFailure.WRITE_FAILED else PowerFailure.DISCONNECTED
                            )
                        }
                        // Reached after a completed or failed write. The early return above skips
                        // it, leaving the main loop's publish to report the cancel.
                        publish()
                        }
                    }
                    if (!liveAndCurrent()) throw CancellationException("Account or Bluetooth connection changed")
                    // A null from start makes error throw IllegalStateException. The outer catch
                    // turns it into WRITE_FAILED, or DISCONNECTED if the link has dropped.
                    val initial = transaction.start(operation.nextSequence(), elapsed(), query, timeoutMs)
                        ?: error("Invalid power request")
                    publish()
                    send(initial)
                    try {
                        while (transaction.busy) {
                            if (!liveAndCurrent()) {
                                transaction.cancel()
                                break
                            }
                            // A null result means nothing arrived, so only tick runs on this pass.
                            val received = operation.receive(50)
                            if (!liveAndCurrent()) {
                                transaction.cancel()
                                break
                            }
                            if (received != null) {
                                PowerDiagnostics.record { "power_notification bytes=${received.size}" }
                                transaction.receive(received, elapsed())
                            }
                            // tick can yield a retry or follow-up Write, which goes through send
                            // and is subject to its one-in-flight rule.
                            transaction.tick(elapsed(), operation::nextSequence)?.let(::send)
                            publish()
                        }
                    } finally {
                        // Closing the link releases a write that is still in flight.
                        val activeWriter = writer
                        if (activeWriter?.isActive == true) {
                            link.close()
                            activeWriter.cancel()
                        }
                        // Joining ensures the writer's own publish has finished before run
                        // publishes and returns.
                        writer?.join()
                    }
                }
            }
        } catch (cause: CancellationException) {
            PowerDiagnostics.record { "exchange_cancelled mode=${if (query) "QUERY" else "ON"}" }
            transaction.cancel()
            throw cause
        } catch (_: BleBusyException) {
            PowerDiagnostics.record { "power_lease_busy mode=${if (query) "QUERY" else "ON"}" }
            transaction.fail(PowerFailure.BUSY)
        } catch (cause: Exception) {
            PowerDiagnostics.record {
                "exchange_failed mode=${if (query) "QUERY" else "ON"} error=${cause::class.java.simpleName} " +
                    "connected=${link.connected.value}"
            }
            transaction.fail(if (link.connected.value) PowerFailure.WRITE_FAILED else PowerFailure.DISCONNECTED)
        }
        // Publishes whatever state the catch blocks left, so the last onUpdate matches the
        // returned snapshot.
        publish()
        return snapshot(transaction)
    }

    private fun snapshot(transaction: PowerTransaction) =
        PowerSnapshot(transaction.phase, transaction.observed, transaction.reported, transaction.failure)

}
