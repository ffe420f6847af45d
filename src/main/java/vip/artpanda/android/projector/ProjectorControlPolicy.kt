/*
 * Parses control JSON, then visits every nested value and keeps the tree only if each primitive is
 * strict JSON.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Parses [text] as JSON; null unless every primitive is a string, a literal or a plain number. */
fun controlJson(text: String): JsonElement? {
    // Matches JSON number grammar with no leading zeros and an optional fraction and exponent, so
    // "01" and "1." fail.
    val number = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
    // runCatching turns parse errors into null instead of throwing.
    return runCatching { Json.parseToJsonElement(text) }.getOrNull()?.takeIf { value ->
        val nodes = ArrayDeque<JsonElement>()
        nodes.add(value)
        // An explicit stack walks the tree without recursing, however deep the nesting.
        while (nodes.isNotEmpty()) {
            when (val item = nodes.removeLast()) {
                is JsonObject -> nodes.addAll(item.values)
                is JsonArray -> nodes.addAll(item)
                is JsonPrimitive -> {
                    val raw = item.content
                    val valid = item.isString ||
                        raw in setOf("null", "true", "false") ||
                        number.matches(raw)
                    // A single bad primitive anywhere rejects the whole document.
                    if (!valid) return@takeIf false
                }
            }
        }
        true
    }
}
