/*
 * Runs one power-on or status query with the projector as a state machine driven by the caller's
 * clock. start sets a deadline and returns the first write. The caller sends that write's frame,
 * reports the result through didWrite, passes reply bytes to receive and calls tick regularly to
 * get retries or follow-up queries. An unanswered power-on write is sent up to three times, then
 * QUERY polls run every 300 until the device reports RUNNING, an error arrives or the deadline
 * passes. fail and cancel clear the pending write, the poll timer and the decoder.
 */
package vip.artpanda.android.projector

import java.util.UUID
import kotlin.math.min

internal class PowerTransaction {
    /**
     * A retry keeps the sequence and operation but gets a new id, so acknowledgements for an older
     * attempt do not pass expects or didWrite.
     */
    data class Write(
        val id: String = UUID.randomUUID().toString(),
        val sequence: Int,
        val operation: ProjectorPowerProtocol.Operation,
        val attempt: Int,
    ) {
        val frame: ByteArray get() = ProjectorPowerProtocol.frame(sequence, operation)
    }

    var phase: PowerPhase = PowerPhase.IDLE
        private set
    var reported: ProjectorPowerProtocol.DeviceState? = null
        private set
    var failure: PowerFailure? = null
        private set
    val busy: Boolean get() = phase == PowerPhase.WAITING
    val observed: ObservedPower
        get() = when (phase) {
            // While a power-on is waiting, the state from an earlier poll reply is shown; before
            // any reply the power reads as CHECKING.
            PowerPhase.WAITING -> reported?.let(ObservedPower::from) ?: ObservedPower.CHECKING
            PowerPhase.RESPONDED -> ObservedPower.from(reported)
            PowerPhase.FAILED -> if (reported == ProjectorPowerProtocol.DeviceState.FAULT) ObservedPower.FAULT else ObservedPower.UNKNOWN
            PowerPhase.IDLE -> ObservedPower.UNKNOWN
        }

    var queryOnly = false
        private set
    /**
     * End time for the whole transaction; each write's own expiry is capped to it.
     */
    private var deadline = 0L
    private var pending: Pending? = null
    private var pollAt: Long? = null
    private val decoder = BleFrameDecoder(4)

    private data class Pending(
        val write: Write,
        val expiresAt: Long,
        var written: Boolean = false,
    )

    fun start(sequence: Int, now: Long, query: Boolean = false, timeoutMs: Long = 1500L): Write? {
        // Rejects a start while already waiting and a sequence outside 1..65520; returning null
        // leaves all state unchanged.
        if (busy || sequence !in 1..65520 || now < 0 || timeoutMs <= 0L) return null
        phase = PowerPhase.WAITING
        failure = null
        queryOnly = query
        reported = null
        // A power-on ignores timeoutMs and gets 20000, so a start at now=1000 has deadline 21000.
        deadline = now + if (query) timeoutMs else 20000L
        pollAt = null
        decoder.reset()
        return makeWrite(sequence, if (query) ProjectorPowerProtocol.Operation.QUERY else ProjectorPowerProtocol.Operation.ON, 1, now)
    }

    private fun makeWrite(sequence: Int, operation: ProjectorPowerProtocol.Operation, attempt: Int, now: Long): Write {
        val write = Write(sequence = sequence, operation = operation, attempt = attempt)
        // With now=20000 and deadline 21000, the expiry is min(21500, 21000) = 21000.
        pending = Pending(write, min(now + 1500L, deadline))
        // Drops partial bytes left by the previous write so they cannot combine with this write's
        // reply.
        decoder.reset()
        return write
    }

    fun expects(write: Write): Boolean = busy && pending?.write?.id == write.id

    fun didWrite(id: String, succeeded: Boolean, now: Long) {
        if (!busy || pending?.write?.id != id) return
        // An acknowledgement that arrives at or after the deadline fails the transaction whatever
        // its result.
        if (now >= deadline) fail(PowerFailure.DEADLINE) else if (succeeded) pending?.written = true else fail(PowerFailure.WRITE_FAILED)
    }

    fun receive(bytes: ByteArray, now: Long) {
        // Bytes that arrive while no write is pending, such as between polls, are discarded.
        val current = pending?.takeIf { busy } ?: return
        if (now > deadline) return fail(PowerFailure.DEADLINE)
        if (bytes.size > 2 * 1024) {
            decoder.reset()
            return
        }
        for (event in decoder.append(bytes)) {
            if (event is StreamEvent.Malformed) PowerDiagnostics.record { "power_reply_malformed error=${event.error}" }
            val frame = (event as? StreamEvent.Frame)?.value ?: continue
            PowerDiagnostics.record { "power_reply_frame cmd=${frame.command} seq=${frame.sequence} payloadBytes=${frame.payload.size}" }
            val reply = ProjectorPowerProtocol.reply(frame) ?: continue
            PowerDiagnostics.record {
                "power_reply seq=${reply.sequence} op=${reply.operation} result=${reply.result} state=${reply.state} expectedSeq=${current.write.sequence} expectedOp=${current.write.operation}"
            }
            // Replies that do not match the pending write's sequence and operation are skipped.
            if (reply.sequence != current.write.sequence || reply.operation != current.write.operation) continue
            if (reply.result == ProjectorPowerProtocol.Result.UNSUPPORTED) return fail(PowerFailure.UNSUPPORTED)
            if (reply.result != ProjectorPowerProtocol.Result.OK) return fail(PowerFailure.DEVICE_ERROR)
            reported = reply.state
            // A query ends on the first matching OK reply, whatever state that reply reports.
            if (queryOnly) {
                phase = PowerPhase.RESPONDED
                pending = null
                pollAt = null
                return
            }
            if (reply.state in setOf(ProjectorPowerProtocol.DeviceState.UNKNOWN, ProjectorPowerProtocol.DeviceState.FAULT)) return fail(PowerFailure.DEVICE_ERROR)
            pending = null
            if (reply.state == ProjectorPowerProtocol.DeviceState.RUNNING) {
                phase = PowerPhase.RESPONDED
                pollAt = null
            } else {
                // Any other state schedules a QUERY poll 300 later, and tick issues it.
                pollAt = now + 300
            }
            return
        }
    }

    fun tick(now: Long, nextSequence: () -> Int): Write? {
        if (!busy) return null
        if (now >= deadline) {
            fail(PowerFailure.DEADLINE)
            return null
        }
        if (queryOnly) return null
        pending?.let {
            if (now >= it.expiresAt) {
                // An expired write that the caller never confirmed as sent fails the transaction
                // instead of being retried.
                if (!it.written) {
                    fail(PowerFailure.WRITE_PENDING)
                    return null
                }
                // Attempts 1 and 2 are resent under the same sequence; once attempt 3 expires,
                // polling starts 300 later.
                if (it.write.attempt <= 2) return makeWrite(it.write.sequence, it.write.operation, it.write.attempt + 1, now)
                pending = null
                pollAt = now + 300
            }
        }
        val due = pollAt
        if (pending == null && due != null && now >= due) {
            // Each poll takes a fresh sequence from the caller, which must fall in the same
            // 1..65520 range.
            val sequence = nextSequence()
            if (sequence !in 1..65520) {
                fail(PowerFailure.WRITE_FAILED)
                return null
            }
            pollAt = null
            return makeWrite(sequence, ProjectorPowerProtocol.Operation.QUERY, 1, now)
        }
        return null
    }

    fun fail(reason: PowerFailure) {
        // A device error after a reported FAULT keeps that state, so the
        // fault stays visible through observed.
        if (reason != PowerFailure.DEVICE_ERROR || reported != ProjectorPowerProtocol.DeviceState.FAULT) {
            reported = null
        }
        phase = PowerPhase.FAILED
        failure = reason
        pending = null
        pollAt = null
        decoder.reset()
    }

    fun cancel() {
        // Only an active transaction is affected; a finished one keeps its phase and failure.
        if (busy) fail(PowerFailure.DISCONNECTED)
    }
}
