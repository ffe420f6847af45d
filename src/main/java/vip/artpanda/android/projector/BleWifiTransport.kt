/*
 * Sends one Wi-Fi request frame to a peer over a BLE channel and waits for the matching reply.
 * exchange decodes the request to learn its sequence and expected reply command. It writes the
 * frame, then feeds received chunks through a BleFrameDecoder until a frame with that sequence and
 * command arrives. checkOwner wraps every suspending step, so a peer or account change stops the
 * exchange with CancellationException.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class BleWifiTransport(
    private val channel: BleOperation,
    private val peer: String,
    private val elapsed: () -> Long,
    private val isCurrent: suspend () -> Boolean,
) : WifiTransport {
    /**
     * Checks for cancellation before and after isCurrent, because isCurrent can itself suspend.
     */
    private suspend fun checkOwner() {
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException("Bluetooth peer/account changed")
        currentCoroutineContext().ensureActive()
    }

    override suspend fun reserveSequence(): Int {
        checkOwner()
        return channel.nextSequence()
    }

    override suspend fun exchange(frame: ByteArray, timeoutMs: Long): WifiTransportReply { checkOwner()
        if (timeoutMs <= 0) throw WifiScanException(WifiScanError.TIMED_OUT)
        val request = WifiWire.decode(frame); val expected = request.command or 0x80
        val limit = if (expected == 0x90) 2048 else 348
        val allowed = (0..255).filterNotTo(mutableSetOf()) { it == expected }
        val decoder = BleFrameDecoder(limit, allowed, request.sequence)
        val deadline = elapsed() + timeoutMs
        // The write and the reads share one deadline, so the whole exchange takes at most
        // timeoutMs. A write that runs out of time is reported as uncertain, not as timed out.
        val writeOwned = withTimeoutOrNull(timeoutMs) { channel.write(frame); true } ?: false
        checkOwner();
        if (!writeOwned) throw WifiApiException(WifiApiError.TRANSPORT_UNCERTAIN)
        while (true) {
            checkOwner(); val left = deadline - elapsed()
            if (left <= 0) throw WifiScanException(WifiScanError.TIMED_OUT)
            val data = channel.receive(left) ?: throw WifiScanException(WifiScanError.TIMED_OUT)
            checkOwner(); if (data.size > 4096) throw WifiScanException(WifiScanError.INVALID_FRAME)
            // Frames with another sequence or command are skipped. A checksum failure maps to
            // CHECKSUM, and other malformed input maps to INVALID_FRAME.
            for (event in decoder.append(data)) when (event) {
                is StreamEvent.Malformed -> throw WifiScanException(if (event.error == ProtocolError.CHECKSUM) WifiScanError.CHECKSUM else WifiScanError.INVALID_FRAME)
                is StreamEvent.Frame -> if (event.value.sequence == request.sequence && event.value.command == expected)
                    return WifiTransportReply(peer, ProjectorProtocol.frame(event.value.sequence, event.value.command, event.value.payload))
            }
        }
    }
}
