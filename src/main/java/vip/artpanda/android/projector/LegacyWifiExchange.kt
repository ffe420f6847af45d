/*
 * Writes one Wi-Fi request frame over a BLE channel and returns the first decoded reply, repeating
 * the write-then-listen cycle up to attempts times. The isCurrent check wraps every suspending
 * step, so an exchange that is no longer current ends with cancellation instead of a reply.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class LegacyWifiExchange(private val elapsed: () -> Long) {
    suspend fun request(channel: BleOperation, frame: ByteArray, attempts: Int, isCurrent: suspend () -> Boolean): BleFrame {
        require(attempts in 1..12)
        val request = WifiWire.decode(frame, 2048)
        // Every byte value except the request command with 0x80 set goes to the decoder; for
        // example, command 0x12 leaves out 0x92.
        val decoder = BleFrameDecoder(2048, ((0..255).toSet() - (request.command or 0x80)), request.sequence)
        repeat(attempts) {
            ensureCurrent(isCurrent)
            val sent = withTimeoutOrNull(12_000) { channel.write(frame); true } ?: false
            ensureCurrent(isCurrent)
            if (!sent) throw WifiApiException(WifiApiError.TRANSPORT_UNCERTAIN)
            val deadline = elapsed() + 1_000
            while (elapsed() < deadline) {
                ensureCurrent(isCurrent)
                // A null packet ends this one-second window and starts the next attempt.
                val packet = channel.receive(deadline - elapsed()) ?: break
                ensureCurrent(isCurrent)
                if (packet.size > 4_096) throw ProtocolFailure(ProtocolError.INVALID_LENGTH)
                when (val event = decoder.append(packet).firstOrNull()) {
                    null -> Unit
                    is StreamEvent.Malformed -> throw ProtocolFailure(event.error)
                    is StreamEvent.Frame -> return event.value
                }
            }
        }
        // This is reached only when every attempt's window passed without a frame.
        throw WifiScanException(WifiScanError.TIMED_OUT)
    }

    private suspend fun ensureCurrent(isCurrent: suspend () -> Boolean) {
        coroutineContext.ensureActive()
        if (!isCurrent()) throw CancellationException()
    }
}
