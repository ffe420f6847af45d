/*
 * Parses size-capped device JSON bodies and turns loose primitives into strings, integers and
 * flags, so fields sent as strings, numbers or booleans read alike. Read failures become a
 * LanException of the caller's chosen kind.
 */
package vip.artpanda.android.projector

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object LanJson {
    fun read(bytes: ByteArray, error: LanError): JsonElement {
        // Bodies over 256 KiB, undecodable UTF-8 and malformed JSON all throw the same
        // caller-supplied kind.
        if (bytes.size > 256 * 1024) throw LanException(error)
        return try {
            Json.parseToJsonElement(WifiWire.utf8(bytes) ?: throw LanException(error))
        } catch (e: Exception) {
            throw LanException(error)
        }
    }

    fun string(value: JsonElement): String? {
        val primitive = value as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        // Booleans become "1" or "0"; numbers keep their literal text.
        return if (primitive.isString) primitive.content else primitive.booleanOrNull?.let { if (it) "1" else "0" } ?: primitive.content
    }

    fun integer(value: JsonElement): Int? {
        val primitive = value as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        if (primitive.isString) return primitive.content.toIntOrNull()
        primitive.booleanOrNull?.let { return if (it) 1 else 0 }
        // Exact integers only: 3.0 gives 3, while 3.5 and 1e10 give null.
        return runCatching { BigDecimal(primitive.content).intValueExact() }.getOrNull()
    }

    fun flag(value: JsonElement): Boolean? {
        val primitive = value as? JsonPrimitive ?: return null
        if (primitive.isString) {
            return when (primitive.content.lowercase()) {
                "1", "yes", "true", "connected" -> true
                "0", "no", "false", "disconnected" -> false
                else -> null
            }
        }
        // Non-strings reuse integer, so true, 1 and 1.0 are true, while 2 and null give null.
        return when (integer(primitive)) {
            1 -> true
            0 -> false
            else -> null
        }
    }

    /**
     * Format characters such as zero-width ones count too.
     */
    fun hasControl(value: String): Boolean = value.codePoints().anyMatch {
        Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt()
    }
}
