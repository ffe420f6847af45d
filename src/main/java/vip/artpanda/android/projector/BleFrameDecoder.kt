package vip.artpanda.android.projector

/**
 * Reassembles the BLE notification stream into complete protocol frames.
 * Frames may be split across notification boundaries, so incomplete data is
 * kept until the next notification arrives.
 *
 * Frames whose command is ignored, or whose sequence differs from the expected
 * one, are skipped without being reported.
 */
internal class BleFrameDecoder(
    private val maximumPayload: Int = 2048,
    private val ignoredCommands: Set<Int> = emptySet(),
    private val expectedSequence: Int? = null,
) {
    private var buffer = ByteArray(0)

    fun reset() {
        buffer = ByteArray(0)
    }

    fun append(bytes: ByteArray): List<StreamEvent> {
        buffer += bytes
        val events = mutableListOf<StreamEvent>()
        var index = 0
        // The loop needs the two sync bytes 0x55 0xAA. A lone trailing byte is left in the buffer.
        while (index + 1 < buffer.size) {
            if (buffer[index].unsigned() != 0x55 || buffer[index + 1].unsigned() != 0xAA) {
                index++
                continue
            }
            // The frame overhead is 9 bytes: sync 2, length 2, sequence 2, command 1 and CRC 2.
            if (buffer.size - index < 9) break
            // The length and sequence fields are big-endian.
            val length = buffer[index + 2].unsigned() shl 8 or buffer[index + 3].unsigned()
            val command = buffer[index + 6].unsigned()
            val sequence = buffer[index + 4].unsigned() shl 8 or buffer[index + 5].unsigned()
            val relevant = command !in ignoredCommands &&
                (expectedSequence == null || sequence == expectedSequence)
            // An oversize length advances only one byte, so a false sync found inside data can
            // still resync.
            if (length > maximumPayload) {
                if (relevant) events += StreamEvent.Malformed(ProtocolError.INVALID_LENGTH)
                index++
                continue
            }
            // For example, a length of 4 needs 13 buffered bytes from the sync position.
            if (buffer.size - index < length + 9) break
            if (relevant) {
                val crc = buffer[index + 7 + length].unsigned() shl 8 or buffer[index + 8 + length].unsigned()
                // The CRC covers the length, sequence, command and payload bytes, but not the sync
                // bytes.
                if (ProjectorProtocol.crc16(buffer.copyOfRange(index + 2, index + 7 + length)) != crc) {
                    events += StreamEvent.Malformed(ProtocolError.CHECKSUM)
                } else {
                    events += StreamEvent.Frame(BleFrame(sequence, command, buffer.copyOfRange(index + 7, index + 7 + length)))
                }
            }
            // Skipped frames are still consumed whole.
            index += 9 + length
        }
        buffer = buffer.copyOfRange(index, buffer.size)
        // Keep only a possible frame prefix that might still be completed by
        // the next notification.
        if (buffer.size == 1 && buffer[0].unsigned() != 0x55) reset()
        return events
    }
}
