/*
 * Sends a JPEG image to a projector over a BLE channel as a series of request/reply steps: a
 * device-info check against the expected identity, an image start, numbered blocks handed out by a
 * transfer cursor, and a finish. Every request goes through the local exchange helper, which
 * writes a frame, waits for a reply with a matching sequence and command, and retries before
 * timing out. The caller's requireCurrent hook runs around each write and read, so the transfer
 * stops as soon as it is no longer current. Any failure after the start step triggers a
 * best-effort reset before the error is rethrown.
 */
package vip.artpanda.android.projection

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import vip.artpanda.android.projector.BleFrame
import vip.artpanda.android.projector.BleFrameDecoder
import vip.artpanda.android.projector.BleOperation
import vip.artpanda.android.projector.ImageTransferCursor
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.ProtocolFailure
import vip.artpanda.android.projector.StreamEvent

/**
 * Millisecond clock used only for reply deadlines; the default comes from System.nanoTime, so
 * wall-clock changes do not move deadlines.
 */
internal class ProjectionBleTransfer(
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    suspend fun send(
        image: ByteArray,
        expectedDeviceId: String,
        channel: BleOperation,
        requireCurrent: suspend () -> Unit,
        progress: (ProjectionBleProgress) -> Unit = {}
    ): ProjectionBleReceipt {
        // Holds the sequence of the latest exchange so the reset in the catch block can reuse it.
        var activeSequence = 0
        // Gates the reset on failure; it is cleared only after a successful finish.
        var startedImage = false
        try {
            // Bad sizes are rejected before any BLE traffic.
            if (image.isEmpty() || image.size > ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES) {
                throw ProjectionBleException(ProjectionBleError.INVALID_IMAGE)
            }
            val expected = ProjectorProtocol.normalizeId(expectedDeviceId)
            // An identity that does not normalize to 12 characters, or is all zeros, fails before
            // the device is contacted.
            if (expected.length != 12 || expected.all { it == '0' }) {
                throw ProjectionBleException(ProjectionBleError.IDENTITY_MISMATCH)
            }
            // A private copy keeps caller changes made during the suspended transfer out of the
            // bytes that are sent.
            val data = image.copyOf()
            // Cancellation is checked both before and after requireCurrent, because that hook can
            // suspend.
            suspend fun guarded() {
                coroutineContext.ensureActive()
                requireCurrent(); coroutineContext.ensureActive()
            }
            suspend fun exchange(
                frame: ByteArray,
                sequence: Int,
                response: Int,
                blockResponse: Boolean = false
            ): BleFrame {
                activeSequence = sequence
                // One decoder per exchange keeps partial bytes across retries; it ignores every
                // command except the expected response.
                val decoder = BleFrameDecoder(
                    ignoredCommands = (0..255).filter { it != response }.toSet(),
                    expectedSequence = sequence
                )
                // Six writes, each with its own 1000 ms window; a silent device yields
                // RESPONSE_TIMEOUT after about six seconds.
                repeat(6) {
                    guarded(); channel.write(frame); guarded()
                    val deadline = elapsedMillis() + 1_000L
                    var resend = false
                    while (elapsedMillis() < deadline && !resend) {
                        // A null receive ends this attempt early, and the frame is written again.
                        val bytes = channel.receive(deadline - elapsedMillis()) ?: break
                        guarded()
                        for (event in decoder.append(bytes)) {
                            if (event is StreamEvent.Frame &&
                                event.value.sequence == sequence &&
                                event.value.command == response
                            ) {
                                // An empty payload in a block reply is malformed.
                                if (blockResponse) {
                                    val status = event.value.payload.firstOrNull()
                                        ?: throw ProjectionBleException(ProjectionBleError.MALFORMED_RESPONSE)
                                    // status 1 makes the block go out again on the next attempt
                                    if ((status.toInt() and 0xff) == 1) {
                                        resend = true
                                        break
                                    }
                                }
                                // Any other status goes back to the caller, which interprets it
                                // through code.
                                return event.value
                            }
                        }
                    }
                }
                throw ProjectionBleException(ProjectionBleError.RESPONSE_TIMEOUT)
            }
            // Reads the first payload byte as unsigned, so 0xFF gives 255 rather than -1.
            fun code(reply: BleFrame): Int = reply.payload.firstOrNull()
                ?.toInt()?.and(0xff)
                ?: throw ProjectionBleException(ProjectionBleError.MALFORMED_RESPONSE)
            guarded(); progress(ProjectionBleProgress(ProjectionBleStage.VERIFYING,
                0, data.size))
            // Each request draws a fresh sequence, and the reply must echo it.
            val infoSequence = channel.nextSequence()
            val infoResponse = exchange(ProjectorProtocol.deviceInfoRequest(infoSequence),
                infoSequence, 0x90)
            val info = try {
                ProjectorProtocol.deviceInfo(infoResponse)
            } catch (error: ProtocolFailure) {
                throw ProjectionBleException(ProjectionBleError.DEVICE_INFO)
            }
            if (ProjectorProtocol.normalizeId(info.deviceId) != expected) {
                throw ProjectionBleException(ProjectionBleError.IDENTITY_MISMATCH)
            }
            guarded()
            val cursor = ImageTransferCursor(data.size)
            progress(ProjectionBleProgress(ProjectionBleStage.STARTING, 0, data.size))
            // The flag is set before the start exchange, so a rejected or timed-out start is also
            // followed by a reset.
            val startSequence = channel.nextSequence(); startedImage = true
            when (val result = code(exchange(
                ProjectorProtocol.imageStart(startSequence, data.size), startSequence, 0x81))) {
                0 -> Unit
                1 -> throw ProjectionBleException(ProjectionBleError.UNSUPPORTED_IMAGE)
                2 -> throw ProjectionBleException(ProjectionBleError.IMAGE_TOO_LARGE)
                else -> throw ProjectionBleException(ProjectionBleError.DEVICE_REJECTED, result)
            }
            while (true) {
                guarded()
                // A null window means every block is acknowledged, so the finish step runs next.
                val window = cursor.next
                if (window == null) {
                    progress(ProjectionBleProgress(ProjectionBleStage.FINISHING,
                        cursor.acknowledgedBytes, data.size))
                    val finishSequence = channel.nextSequence()
                    when (val result = code(exchange(
                        ProjectorProtocol.imageFinish(finishSequence), finishSequence, 0x83))) {
                        // If this last check throws, startedImage is still true and the reset
                        // runs.
                        0 -> { guarded()
                            startedImage = false
                            return ProjectionBleReceipt(expected, data.size) }
                        1 -> throw ProjectionBleException(ProjectionBleError.IMAGE_VERIFICATION)
                        else -> throw ProjectionBleException(ProjectionBleError.DEVICE_REJECTED, result)
                    }
                }
                progress(ProjectionBleProgress(ProjectionBleStage.SENDING,
                    cursor.acknowledgedBytes, data.size))
                val blockSequence = channel.nextSequence()
                // The block carries the window index and the slice from offset to offset plus
                // size.
                when (val result = code(exchange(
                    ProjectorProtocol.imageBlock(blockSequence, window.index,
                        data.copyOfRange(window.offset, window.offset + window.size)),
                    blockSequence, 0x82, true))) {
                    0 -> {
                        // The cursor advances only on status 0; any other status aborts the
                        // transfer.
                        cursor.acknowledge(window.index, window.size)
                        progress(ProjectionBleProgress(ProjectionBleStage.SENDING,
                            cursor.acknowledgedBytes, data.size))
                    }
                    else -> throw ProjectionBleException(ProjectionBleError.BLOCK_REJECTED, result)
                }
            }
        } catch (error: Throwable) {
            // once an image transfer was started, ask the device to reset it before failing
            if (startedImage) withContext(NonCancellable) {
                // NonCancellable lets the reset run even after cancellation. The write and the 200
                // ms delay share one 200 ms budget, and any exception is swallowed so the original
                // error survives.
                try {
                    withTimeout(200) {
                        channel.write(ProjectorProtocol.imageReset(activeSequence))
                        delay(200)
                    }
                } catch (ignored: Exception) {}
            }
            // The original failure, not a reset error, reaches the caller.
            throw error
        }
    }
}
