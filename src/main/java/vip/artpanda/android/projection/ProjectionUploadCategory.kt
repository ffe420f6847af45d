/*
 * Sorts an upload error body into a short category by keyword matching on its msg, message and
 * error string fields.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import vip.artpanda.android.projector.controlJson

object ProjectionUploadCategory {
    /**
     * Bodies over 262,144 bytes, or ones that are not a JSON object, skip or yield an empty
     * message and end as "unspecified".
     */
    fun classify(bytes: ByteArray): String =
        if (bytes.size > 262_144) "unspecified"
        else {
            val message = (controlJson(bytes.decodeToString()) as? JsonObject)?.let { object1 ->
                listOf("msg", "message", "error").mapNotNull { key ->
                    ((object1[key] as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content)
                }.joinToString(" ") { item -> item.take(512).lowercase() }
            }.orEmpty()
            // The first category in list order wins, so "unauthorized file" becomes "auth", not
            // "multipart".
            listOf(
                "origin" to listOf("origin", "referer", "csrf"),
                "auth" to listOf("auth", "permission", "unauthorized", "未授权"),
                "multipart" to listOf("multipart", "boundary", "content-type", "content type", "file", "文件"),
                "image-format" to listOf("jpeg", "jpg", "decode", "format", "解码", "格式"),
                "busy" to listOf("busy", "occupied", "忙", "占用"),
            ).firstNotNullOfOrNull { (category, needles) ->
                category.takeIf { needles.any(message::contains) }
            } ?: "unspecified"
        }
}
