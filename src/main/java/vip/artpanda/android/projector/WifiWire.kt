/*
 * Encodes and checks the framed byte format used by the scan messages. frame validates the
 * sequence and payload size before delegating to ProjectorProtocol.frame, and decode checks magic,
 * length, sequence and CRC. The remaining helpers read and write big-endian integers and decode
 * UTF-8 strictly.
 */
package vip.artpanda.android.projector

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal object WifiWire {
    const val MAX_PAYLOAD = 348
    fun frame(sequence: Int, command: Int, payload: ByteArray): ByteArray {
        if (sequence !in 1..65520 || payload.size > MAX_PAYLOAD) throw WifiScanException(WifiScanError.INVALID_FRAME)
        return ProjectorProtocol.frame(sequence, command, payload)
    }

    // Frame layout: 0x55 0xAA, length(2), sequence(2), command(1), payload(length), crc16(2).
    fun decode(bytes: ByteArray, maximumPayload: Int = MAX_PAYLOAD): BleFrame {
        if (bytes.size < 9 || bytes[0] != 0x55.toByte() || bytes[1] != 0xAA.toByte()) {
            throw WifiScanException(WifiScanError.INVALID_FRAME)
        }
        val length = u16(bytes, 2)
        val sequence = u16(bytes, 4)
        // Nine bytes are overhead, so a 3-byte payload requires a frame of exactly 12 bytes.
        if (length > maximumPayload || bytes.size != 9 + length || sequence !in 1..65520) {
            throw WifiScanException(WifiScanError.INVALID_FRAME)
        }
        // The CRC covers the length field through the payload, skipping the magic bytes and
        // itself, and is read big-endian.
        if (ProjectorProtocol.crc16(bytes.copyOfRange(2, bytes.size - 2)) != u16(bytes, bytes.size - 2)) {
            throw WifiScanException(WifiScanError.CHECKSUM)
        }
        return BleFrame(sequence, bytes[6].unsigned(), bytes.copyOfRange(7, bytes.size - 2))
    }

    fun be16(value: Int): ByteArray = byteArrayOf((value ushr 8).toByte(), value.toByte())
    fun be32(value: Long): ByteArray = byteArrayOf(
        (value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte()
    )
    fun u16(bytes: ByteArray, offset: Int): Int = (bytes[offset].unsigned() shl 8) or bytes[offset + 1].unsigned()
    /**
     * Folds four bytes most significant first into a Long, so values above 0x7FFFFFFF stay
     * positive.
     */
    fun u32(bytes: ByteArray, offset: Int): Long = (0..3).fold(0L) { value, index ->
        (value shl 8) or bytes[offset + index].unsigned().toLong()
    }
    /**
     * Returns null rather than substituting replacement characters when bytes are not valid UTF-8.
     */
    fun utf8(bytes: ByteArray): String? = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull()
}
