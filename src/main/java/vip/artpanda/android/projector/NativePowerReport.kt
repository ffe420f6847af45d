/*
 * Decodes a native state frame and, from the same bytes read as JSON, an optional current SSID.
 * The SSID is kept only when every consistency check passes.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class NativePowerReport(
    val state: ProjectorNativeState,
    val reportedSsid: String?
) {
    companion object {
        fun decode(bytes: ByteArray): NativePowerReport {
            val state = ProjectorNativeState.decode(bytes)
            // A failed cast, a missing field or a bad hex number inside this block throws, and
            // that yields a null SSID instead of failing the decode.
            val reportedSsid = runCatching {
                val root = LanJson.read(bytes, LanError.INVALID_RUNTIME) as JsonObject
                val wifi = (root["wifi_op_v1"] as JsonPrimitive).content.split(':').map { it.toLong(16) }
                if (wifi[7] !in 0L..1L ||
                    (wifi[7] == 1L) != state.networkOnline ||
                    !state.networkOnline
                ) return@runCatching null
                val ssid = (root["wifi_current_hex"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.content
                    ?: return@runCatching null
                // 2 to 64 even hex digits give 1 to 32 bytes, and the hash of those bytes must
                // match field 6 of wifi_op_v1.
                if (ssid.length !in 2..64 || ssid.length % 2 != 0 ||
                    !ssid.all { it in "0123456789abcdefABCDEF" }
                ) return@runCatching null
                val bytes = ssid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                if (bytes.any { it == 0.toByte() } ||
                    ProjectorNativeState.frameHash(bytes) != wifi[6]
                ) return@runCatching null
                WifiWire.utf8(bytes)
            }.getOrNull()
            return NativePowerReport(state, reportedSsid)
        }
    }
}
