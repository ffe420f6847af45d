/*
 * Builds and parses the binary frames exchanged with a projector over BLE. Every outgoing command
 * goes through frame, which wraps a command byte and payload with a length, a caller-supplied
 * 16-bit sequence and a CRC-16. Image transfer has separate start, numbered block, finish and
 * reset frames. Device-info replies are decoded from a JSON object, key-value text or a fixed
 * binary layout, and the validation helpers are shared by builders and parsers. Protocol errors
 * are thrown as ProtocolFailure with a ProtocolError code.
 */
package vip.artpanda.android.projector

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object ProjectorProtocol {
    const val SERVICE = AndroidProjectorLink.SERVICE
    const val WRITE = AndroidProjectorLink.WRITE
    const val NOTIFY = AndroidProjectorLink.NOTIFY
    const val MAX_PAYLOAD = 2048
    const val IMAGE_BLOCK_SIZE = 490
    /**
     * Largest value a 24-bit size field can hold; imageStart enforces the same upper bound.
     */
    const val MAX_IMAGE_SIZE = 0xffffff

    // CRC-16 with initial value 0xffff and reflected polynomial 0xa001.
    fun crc16(bytes: ByteArray): Int {
        var crc = 0xffff
        bytes.forEach { byte ->
            crc = crc xor byte.unsigned()
            repeat(8) {
                // Bits are consumed low bit first, and crc stays within 16 bits because it only
                // shifts right or is xored with a 16-bit constant.
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xa001 else crc ushr 1
            }
        }
        return crc
    }

    // Layout: sync bytes 55 AA, payload length (2), sequence (2), command (1), payload, CRC over all preceding bytes (2).
    fun frame(sequence: Int, command: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // Out-of-range arguments fail with IllegalArgumentException from require, not with
        // ProtocolFailure.
        require(sequence in 0..0xffff && command in 0..0xff)
        if (payload.size > MAX_PAYLOAD) throw ProtocolFailure(ProtocolError.PAYLOAD_TOO_LARGE)
        // Fields are big-endian, so a 300-byte payload with sequence 5 gives 01 2C 00 05 before
        // the command byte.
        val body = byteArrayOf(
            (payload.size ushr 8).toByte(), payload.size.toByte(),
            (sequence ushr 8).toByte(), sequence.toByte(), command.toByte(),
        ) + payload
        // The CRC is computed over the body only, so the 55 AA sync bytes are not part of it.
        val crc = crc16(body)
        // The finished frame is always payload size plus 9 bytes.
        return byteArrayOf(0x55, 0xAA.toByte()) + body + byteArrayOf((crc ushr 8).toByte(), crc.toByte())
    }

    fun deviceInfoRequest(sequence: Int) = frame(sequence, 0x10)
    /**
     * The first payload byte is taken as the return code, and an empty payload throws.
     */
    fun responseCode(frame: BleFrame, expectedCommand: Int): Int {
        if (frame.command != expectedCommand) throw ProtocolFailure(ProtocolError.UNEXPECTED_COMMAND)
        return frame.payload.firstOrNull()?.unsigned() ?: throw ProtocolFailure(ProtocolError.MISSING_RETURN_CODE)
    }

    /**
     * The limit counts UTF-8 bytes, not characters, so 11 three-byte characters (33 bytes) fail.
     */
    fun validSsid(ssid: String) = ssid.toByteArray(Charsets.UTF_8).size in 1..32
    fun isObviously5Ghz(ssid: String): Boolean {
        val text = ssid.trim().lowercase()
        return text.contains("") || text.split(Regex("")).any { it == "" || it == "" }
    }
    fun validWifiPassword(value: String): Boolean {
        val length = value.toByteArray(Charsets.UTF_8).size
        // Accepts a passphrase of 8 to 63 bytes, or exactly 64 hex characters; comparing the byte
        // and character lengths rules out multi-byte text at 64 bytes.
        return length in 8..63 || length == 64 && value.length == 64 && value.all { it in "0123456789abcdefABCDEF" }
    }

    /**
     * Percent-encodes every byte outside the listed unreserved set; for example, a space (0x20)
     * becomes %20.
     */
    fun encodeUriComponent(value: String): String = buildString {
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val byteValue = byte.unsigned()
            val char = byteValue.toChar()
            if (char in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()") {
                append(char)
            } else {
                // The leading %% in the format string writes a literal percent sign.
                append("%%%02X".format(Locale.ROOT, byteValue))
            }
        }
    }

    fun wifiConfiguration(sequence: Int, ssid: String, password: String): ByteArray {
        if (!validSsid(ssid)) throw ProtocolFailure(ProtocolError.INVALID_LENGTH)
        // JsonPrimitive.toString quotes and escapes each value. The SSID is percent-encoded first,
        // while the password is inserted without any check here.
        val json = "" + JsonPrimitive(encodeUriComponent(ssid)) + "" + JsonPrimitive(password) + "\n}"
        return frame(sequence, 0x20, json.toByteArray(Charsets.UTF_8))
    }

    fun imageStart(sequence: Int, fileSize: Int): ByteArray {
        // The size goes into a leading zero byte plus 24 big-endian bits, so 70000 (0x011170)
        // becomes 00 01 11 70.
        if (fileSize !in 1 until 0x1000000) throw ProtocolFailure(ProtocolError.INVALID_IMAGE_SIZE)
        return frame(sequence, 0x01, byteArrayOf(0, (fileSize ushr 16).toByte(), (fileSize ushr 8).toByte(), fileSize.toByte()))
    }

    fun imageBlock(sequence: Int, index: Int, bytes: ByteArray): ByteArray {
        if (index !in 0..0xffff) throw ProtocolFailure(ProtocolError.INVALID_BLOCK)
        // Each block holds 1 to 490 bytes, so the last block may be shorter. With the 2-byte
        // index, a block payload is at most 492 bytes.
        if (bytes.size !in 1 until IMAGE_BLOCK_SIZE + 1) throw ProtocolFailure(ProtocolError.INVALID_LENGTH)
        return frame(sequence, 0x02, byteArrayOf((index ushr 8).toByte(), index.toByte()) + bytes)
    }

    fun imageFinish(sequence: Int) = frame(sequence, 0x03)
    fun imageReset(sequence: Int) = frame(sequence, 0x04)

    fun deviceInfo(frame: BleFrame, allowDisconnected: Boolean = false): DeviceInfo {
        if (frame.command != 0x90) throw ProtocolFailure(ProtocolError.UNEXPECTED_COMMAND)
        // When the payload starts with a zero byte, the remainder is tried before the whole
        // payload.
        val candidates = if (frame.payload.firstOrNull() == 0.toByte() && frame.payload.size > 1) {
            listOf(frame.payload.copyOfRange(1, frame.payload.size), frame.payload)
        } else listOf(frame.payload)
        for (candidate in candidates) {
            // JSON parsing is tried before key-value text for each candidate, and the first
            // successful parse returns.
            jsonDictionary(candidate)?.let { fields -> parseInfo(fields, allowDisconnected)?.let { return it } }
            strictUtf8(candidate)?.let { text ->
                val fields = text.split(*charArrayOf()).mapNotNull { line ->
                    val separator = line.indexOfFirst { it == '=' || it == ':' }
                    // A line is kept only with a non-empty key and value, split at the first = or
                    // colon, so "id: AA:BB" gives key "id" and value "AA:BB".
                    if (separator < 1 || separator == line.lastIndex) null
                    else line.substring(0, separator).trim() to line.substring(separator + 1).trim()
                }.toMap()
                parseInfo(fields, allowDisconnected)?.let { return it }
            }
        }
        // If any candidate looks like JSON or text, the binary fallback is skipped.
        if (candidates.any(::likelyText)) throw ProtocolFailure(ProtocolError.MALFORMED_DEVICE_INFO)
        // Binary form: four address bytes in reverse order, then the device identifier bytes.
        if (frame.payload.size >= 8) {
            // For example, bytes 01 00 A8 C0 produce 192.168.0.1.
            val ip = frame.payload.take(4).reversed().joinToString(".") { it.unsigned().toString() }
            val id = frame.payload.drop(4)
            if ((validIpv4(ip) || allowDisconnected && ip == "0.0.0.0") && id.any { it != 0.toByte() }) {
                return DeviceInfo(ip, id.joinToString("") { "%02X".format(Locale.ROOT, it.unsigned()) })
            }
        }
        throw ProtocolFailure(ProtocolError.MALFORMED_DEVICE_INFO)
    }

    fun deviceIdentifier(frame: BleFrame): String {
        if (frame.command != 0x90) throw ProtocolFailure(ProtocolError.UNEXPECTED_COMMAND)
        // The deviceInfo result is used only if it normalizes to a valid 12-digit hardware id. Any
        // failure falls through to the checks below.
        runCatching { normalizeId(deviceInfo(frame, allowDisconnected = false).deviceId) }
            .getOrNull()?.takeIf(::validHardwareId)?.let { return it }
        // Unlike deviceInfo, the unstripped payload is tried first here.
        val candidates = if (frame.payload.firstOrNull() == 0.toByte()) {
            listOf(frame.payload, frame.payload.drop(1).toByteArray())
        } else listOf(frame.payload)
        for (candidate in candidates) {
            jsonDictionary(candidate)?.first(idKeys)?.let { raw ->
                normalizeId(raw).takeIf(::validHardwareId)?.let { return it }
            }
        }
        // A binary reply must be exactly 10 bytes, so the 6 identifier bytes after the address
        // give 12 hex digits.
        if (candidates.any(::likelyText) || frame.payload.size != 10) {
            throw ProtocolFailure(ProtocolError.MALFORMED_DEVICE_INFO)
        }
        return frame.payload.drop(4).joinToString("") { "%02X".format(Locale.ROOT, it.unsigned()) }
            .takeIf(::validHardwareId) ?: throw ProtocolFailure(ProtocolError.MALFORMED_DEVICE_INFO)
    }

    private val ipKeys = listOf("", "", "", "")
    private val idKeys = listOf("deviceId", "device_id", "deviceID", "", "")
    private fun parseInfo(fields: Map<String, String>, allowDisconnected: Boolean = false): DeviceInfo? {
        val ip = fields.first(ipKeys) ?: return null
        val id = fields.first(idKeys) ?: return null
        // Returns null instead of throwing, so the caller can move on to the next candidate or
        // format.
        return if ((validIpv4(ip) || allowDisconnected && ip == "0.0.0.0") && id.isNotEmpty()) DeviceInfo(ip, id) else null
    }

    // Returns an empty string when the value holds anything besides hex digits and separators.
    fun normalizeId(value: String): String {
        val trimmed = value.trim()
        if (trimmed.any { it !in "0123456789abcdefABCDEF:-" }) return ""
        return trimmed.replace(":", "").replace("-", "").uppercase()
    }
    /**
     * For example, "aa:bb:cc:dd:ee:ff" normalizes to AABBCCDDEEFF, which passes; all zeros fails.
     */
    private fun validHardwareId(value: String) = value.length == 12 && value.any { it != '0' }

    fun validIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all {
            it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } &&
                it.toIntOrNull()?.let { number -> number in 0..255 && number.toString() == it } == true
        } &&
            value != "0.0.0.0" && value != ""
    }

    /**
     * Keys are checked in list order. A present key with a blank value still wins and yields an
     * empty string.
     */
    private fun Map<String, String>.first(keys: List<String>) = keys.firstNotNullOfOrNull { key -> get(key)?.trim() }

    private fun jsonDictionary(bytes: ByteArray): Map<String, String>? = runCatching {
        val root = Json.parseToJsonElement(strictUtf8(bytes) ?: return null) as? JsonObject ?: return null
        // Entries of a nested "data" object overwrite top-level entries with the same key.
        val merged = root.toMutableMap()
        (root["data"] as? JsonObject)?.let { merged.putAll(it) }
        merged.mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { primitive ->
                key to if (primitive.isString) primitive.content else primitive.booleanOrNull?.let { if (it) "1" else "0" } ?: primitive.content
            }
        }.toMap()
    }.getOrNull()

    private fun likelyText(bytes: ByteArray): Boolean {
        val text = strictUtf8(bytes)?.trim()?.lowercase() ?: return false
        return text.startsWith("{") || text.startsWith("[") || listOf("", "", "", "").any(text::contains)
    }

    private fun strictUtf8(bytes: ByteArray) = runCatching {
        // Reporting malformed input makes invalid UTF-8 return null instead of decoding with
        // replacement characters.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()
}
