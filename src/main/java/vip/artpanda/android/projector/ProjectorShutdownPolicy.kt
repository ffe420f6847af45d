/*
 * Accepts a shutdown reply only if it is blank or a JSON object whose code is a numeric zero;
 * bodies that are oversized, fail UTF-8 decoding or hold anything else are refused.
 */
package vip.artpanda.android.projector

import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object ProjectorShutdownPolicy {
    fun accepts(bytes: ByteArray): Boolean {
        if (bytes.size > 262144) return false
        val text = WifiWire.utf8(bytes) ?: return false
        if (text.trim().isEmpty()) return true
        val json = controlJson(text) as? JsonObject ?: return false
        val code = json["code"] as? JsonPrimitive ?: return false
        // compareTo ignores scale, so 0.0 and 0e3 pass, while a quoted "0", true or null content
        // fails.
        return !code.isString && code.booleanOrNull == null && code.content.toBigDecimalOrNull()?.compareTo(BigDecimal.ZERO) == 0
    }
}
