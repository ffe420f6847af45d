/*
 * Turns a projection artwork selection into JSON bytes under fixed key names and reads it back, so
 * decode has to use the same keys as encode. Decoding never throws: bytes that don't parse, or a
 * root that isn't an object, yield a default selection, and each missing or invalid field falls
 * back on its own.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import vip.artpanda.android.works.ProjectStoragePolicy

internal object ProjectionSelectionCodec {
    fun encode(value: ProjectionArtworkSelection): ByteArray {
        val json = buildJsonObject {
            put("selectedLocalArtworkFilename", value.localFilename)
            put("selectedProjectColorArtworkFilename", value.localColorFilename)
            put("selectedProjectLineArtArtworkFilename", value.localLineArtFilename)
            put("projectionColorImageURL", value.colorAddress)
            put("projectionLineArtImageURL", value.lineArtAddress)
            put("latestGeneratedImageURL", value.latestAddress)
            put("projectionSelectedArtworkKind", value.selectedKindRaw)
            put("projectionColorVisible", value.colorVisible)
            put("projectionLineArtVisible", value.lineArtVisible)
        }
        // toByteArray uses UTF-8 by default, which matches decodeToString in decode.
        return json.toString().toByteArray()
    }

    fun decode(bytes: ByteArray): ProjectionArtworkSelection {
        // A top-level array or primitive fails the cast and, like malformed JSON, ends in the
        // default selection.
        val root = runCatching {
            Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject
        }.getOrNull() ?: return ProjectionArtworkSelection()

        // Missing keys, null, numbers and booleans all read as the empty string, because only
        // string primitives are accepted.
        fun text(key: String): String =
            (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
        // Visibility is true when the key is absent or its content is neither true nor false, so a
        // layer stays shown unless false was stored.
        fun flag(key: String): Boolean = (root[key] as? JsonPrimitive)?.booleanOrNull ?: true
        // A name rejected by ProjectStoragePolicy.artworkFilename is replaced by the empty string
        // instead of being kept.
        fun file(key: String): String = text(key).takeIf(ProjectStoragePolicy::artworkFilename) ?: ""

        // An absent or empty kind becomes color, so a decoded selection never has an empty kind.
        return ProjectionArtworkSelection(
            localFilename = file("selectedLocalArtworkFilename"),
            localColorFilename = file("selectedProjectColorArtworkFilename"),
            localLineArtFilename = file("selectedProjectLineArtArtworkFilename"),
            colorAddress = text("projectionColorImageURL"),
            lineArtAddress = text("projectionLineArtImageURL"),
            latestAddress = text("latestGeneratedImageURL"),
            selectedKindRaw = text("projectionSelectedArtworkKind").ifEmpty { "color" },
            colorVisible = flag("projectionColorVisible"),
            lineArtVisible = flag("projectionLineArtVisible"),
        )
    }
}
