/*
 * Sorts an upload reply body into Submitted, Rejected with a nonzero code, or Invalid. classify
 * decodes the text, then parses JSON; blank bodies, arrays and objects without a code count as
 * submitted.
 */
package vip.artpanda.android.projector

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

sealed interface ProjectorUploadReply {
    data object Submitted : ProjectorUploadReply
    data class Rejected(val code: Long) : ProjectorUploadReply
    data object Invalid : ProjectorUploadReply

    companion object {
        fun classify(bytes: ByteArray, contentType: String): ProjectorUploadReply {
            if (bytes.size > 262144) return Invalid
            val text = WifiWire.utf8(bytes)?.trim() ?: return Invalid
            if (text.isEmpty()) return Submitted
            // Text that does not parse counts as plain-text success only when neither the content
            // type nor its first character signals JSON.
            val json = controlJson(text) ?: return if (
                !contentType.contains("json", ignoreCase = true) &&
                !text.startsWith("{") &&
                !text.startsWith("[")
            ) Submitted else Invalid
            if (json is JsonArray) return Submitted
            if (json !is JsonObject) return Invalid
            val codeValue = json["code"] ?: return Submitted
            val code = codeValue as? JsonPrimitive ?: return Invalid
            val parsed = when {
                // Quoted codes are trimmed and parsed as a Long without the range bound, so " 42 "
                // gives Rejected(42).
                code.isString -> code.content.trim().toLongOrNull()
                code.booleanOrNull != null -> null
                // Numeric codes must be exact integers within +/- 1,000,000
                else -> runCatching { BigDecimal(code.content).longValueExact() }.getOrNull()
                    ?.takeIf { it in -1_000_000L..1_000_000L }
            } ?: return Invalid
            // Zero in any accepted form, such as "0" or 0.0, means Submitted.
            return if (parsed == 0L) Submitted else Rejected(parsed)
        }
    }
}
