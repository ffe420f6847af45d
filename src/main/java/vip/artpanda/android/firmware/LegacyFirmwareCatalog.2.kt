package vip.artpanda.android.firmware

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Missing keys and values of the wrong JSON type yield an empty string rather than an error.
 */
fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
fun JsonObject.number(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
/**
 * An absent or non-object value becomes an empty object, so lookups can be chained.
 */
fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
fun JsonObject.items(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
/**
 * JSON nulls and nested arrays or objects are dropped, not converted.
 */
fun JsonObject.strings(key: String): List<String> = items(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
/**
 * Returns Nothing, so it can end an elvis chain.
 */
fun hotspotFailure(message: String): Nothing = throw FirmwareHotspotException(message)
