package vip.artpanda.android.firmware

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only quoted JSON strings yield text; numbers, booleans, JsonNull and objects give null.
 */
internal fun firmwareString(value: JsonElement?): String? = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
