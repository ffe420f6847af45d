/*
 * Yields the text of a JSON string primitive; anything else, numbers included, gives null.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonElement?.firmwareString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
