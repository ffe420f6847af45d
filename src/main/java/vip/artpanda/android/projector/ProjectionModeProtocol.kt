/*
 * Turns raw device replies into mode snapshots and acknowledgements. Both entry points share json,
 * which bounds size and parses an object, and code, which normalises the result field. decode also
 * validates a colon-separated hex string and throws ProjectionModeException at the first mismatch.
 */
package vip.artpanda.android.projector

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object ProjectionModeProtocol {
    private val builds = setOf(1350570242L, 1350570497L)
    private val shape = Regex("[0-9a-fA-F]{8}(?::[0-9a-fA-F]{8}){11}")

    /**
     * Yields null above 262144 bytes, when UTF-8 decoding gives null, or when the parsed value is
     * not an object.
     */
    private fun json(bytes: ByteArray): JsonObject? {
        val text = bytes
            .takeIf { it.size <= 256 * 1024 }
            ?.let(WifiWire::utf8)
            ?: return null
        return controlJson(text) as? JsonObject
    }

    /**
     * Numbers count only when integral and within Long range, so -16.0 gives -16 but 1.5 gives
     * null; strings pass only as "0" or "-16".
     */
    private fun code(value: JsonElement?): Long? =
        (value as? JsonPrimitive)
            ?.takeUnless { it is JsonNull || it.booleanOrNull != null }
            ?.let {
                if (it.isString) {
                    it.content.takeIf { value -> value == "0" || value == "-16" }?.toLong()
                } else {
                    runCatching { BigDecimal(it.content).longValueExact() }.getOrNull()
                }
            }

    fun decode(bytes: ByteArray): ProjectionModeSnapshot {
        val payload = json(bytes) ?: throw ProjectionModeException(ProjectionModeFailure.INVALID_STATE)
        // A missing code is accepted; a present one must normalise to exactly 0.
        if ("code" in payload && code(payload["code"]) != 0L) {
            throw ProjectionModeException(ProjectionModeFailure.INVALID_STATE)
        }
        val text = (payload["side_v1"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.takeIf(shape::matches)
            ?: if ("side_v1" in payload) {
                throw ProjectionModeException(ProjectionModeFailure.INVALID_STATE)
            } else {
                throw ProjectionModeException(ProjectionModeFailure.UNSUPPORTED)
            }
        // Twelve hex words; word 1 holds the build, word 8 the projection mode.
        val words = text.split(':').map { it.toLong(16) }
        // The regex guarantees twelve words, so indexes 0, 1 and 8 always exist.
        if (
            words[0] != 1L ||
            words[1] !in builds
        ) {
            throw ProjectionModeException(ProjectionModeFailure.UNSUPPORTED)
        }
        val mode = ProjectorProjectionMode.entries.firstOrNull { it.value == words[8] }
            ?: throw ProjectionModeException(ProjectionModeFailure.INVALID_STATE)
        return ProjectionModeSnapshot(mode, words[1])
    }

    /**
     * A null payload or unrecognised code falls through to UNKNOWN.
     */
    fun acknowledgement(bytes: ByteArray): ProjectionModeAcknowledgement =
        when (code(json(bytes)?.get("code"))) {
            0L -> ProjectionModeAcknowledgement.QUEUED
            -16L -> ProjectionModeAcknowledgement.BUSY
            else -> ProjectionModeAcknowledgement.UNKNOWN
        }
}
