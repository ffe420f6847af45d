/*
 * Turns a projection draft record into a UTF-8 JSON object and back. Most keys carry the
 * "projectionDraft." prefix, but the artwork effect key does not. decode parses the bytes and
 * reads each scalar with a fallback. It decodes the nested correction quad, web geometry and
 * per-device calibrations through the shared Json instance, and builds the result with
 * ProjectionDraftValues.create. encode writes the same keys, so a record can make the round trip
 * through stored bytes.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object ProjectionDraftCodec {
    private const val PREFIX = "projectionDraft."
    private const val EFFECT = "projectionArtworkEffect"
    /**
     * ignoreUnknownKeys lets nested objects carry extra fields, and encodeDefaults makes encode
     * write default-valued CalibrationWire properties too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun decode(bytes: ByteArray): ProjectionDraftRecord {
        // A parse failure, or a top-level value that is not an object, raises
        // IllegalArgumentException. Either one gives back a default record instead of a partial
        // one.
        val root = try {
            json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        } catch (e: IllegalArgumentException) {
            return ProjectionDraftRecord()
        }
        // If the correction entry is missing, or fails to decode (an error that runCatching
        // swallows), decode falls back to ProjectionQuad.identity.
        val correction = root["${PREFIX}correction.v1"]?.let {
            runCatching { json.decodeFromJsonElement<ProjectionQuad>(it) }.getOrNull()
        } ?: ProjectionQuad.identity
        // Each scalar falls back on its own. For example, with no "projectionDraft.brightness"
        // key, or a value that does not parse as a double, brightness becomes 0.5 while the other
        // fields are kept.
        val values = ProjectionDraftValues.create(
            size = root.number("size", 1.0),
            brightness = root.number("brightness", 0.5),
            horizontalPosition = root.number("horizontalPosition", 0.0),
            verticalPosition = root.number("verticalPosition", 0.0),
            rotation = root.number("rotation", 0.0),
            isMirrored = root.flag("isMirrored"),
            selectedTransport = ProjectionDraftTransport.entries.firstOrNull {
                // A missing transport string, or one that matches no wire value, selects WIFI.
                it.wire == root.text("${PREFIX}selectedTransport")
            } ?: ProjectionDraftTransport.WIFI,
            isVerticallyMirrored = root.flag("isVerticallyMirrored"),
            correction = correction,
            effect = ProjectionArtworkEffect.entries.firstOrNull {
                // The effect is looked up under its unprefixed key, the same key that encode
                // writes.
                it.wire == root.text(EFFECT)
            } ?: ProjectionArtworkEffect.ORIGINAL,
            webGeometry = root["${PREFIX}webGeometry.v2"]?.let {
                runCatching { json.decodeFromJsonElement<ProjectionWebGeometry>(it) }.getOrNull()
            },
        )
        // One malformed calibration entry makes the whole map fail inside runCatching, which
        // leaves an empty map. A bad webGeometry only drops that entry's geometry, because its
        // decode is caught on its own. Brightness, transport and effect are not stored per device,
        // so create supplies them.
        val calibrations = root["${PREFIX}deviceCalibrations.v1"]?.let {
            runCatching {
                json.decodeFromJsonElement<Map<String, CalibrationWire>>(it).mapValues { wire ->
                    ProjectionDeviceCalibration.from(ProjectionDraftValues.create(
                        size = wire.value.size,
                        horizontalPosition = wire.value.horizontalPosition,
                        verticalPosition = wire.value.verticalPosition,
                        rotation = wire.value.rotation,
                        isMirrored = wire.value.isMirrored,
                        isVerticallyMirrored = wire.value.isVerticallyMirrored,
                        correction = wire.value.correction,
                        webGeometry = wire.value.webGeometry?.let {
                            runCatching { json.decodeFromJsonElement<ProjectionWebGeometry>(it) }.getOrNull()
                        },
                    ))
                }
            }.getOrNull()
        }.orEmpty()
        return ProjectionDraftRecord(values, calibrations)
    }

    fun encode(record: ProjectionDraftRecord): ByteArray {
        val value = buildJsonObject {
            val values = record.values
            put("${PREFIX}size", values.size)
            put("${PREFIX}brightness", values.brightness)
            put("${PREFIX}horizontalPosition", values.horizontalPosition)
            put("${PREFIX}verticalPosition", values.verticalPosition)
            put("${PREFIX}rotation", values.rotation)
            put("${PREFIX}isMirrored", values.isMirrored)
            put("${PREFIX}isVerticallyMirrored", values.isVerticallyMirrored)
            put("${PREFIX}selectedTransport", values.selectedTransport.wire)
            put(EFFECT, values.effect.wire)
            put("${PREFIX}correction.v1", json.encodeToJsonElement(ProjectionQuad.serializer(), values.correction))
            // A null webGeometry leaves the key out, and decode then yields null.
            values.webGeometry?.let {
                put("${PREFIX}webGeometry.v2", json.encodeToJsonElement(ProjectionWebGeometry.serializer(), it))
            }
            // An empty calibration map leaves the key out, and decode's orEmpty gives it back as
            // an empty map.
            if (record.calibrations.isNotEmpty()) {
                putJsonObject("${PREFIX}deviceCalibrations.v1") {
                    record.calibrations.forEach { (id, calibration) ->
                        put(id, json.encodeToJsonElement(CalibrationWire.serializer(), CalibrationWire(
                            size = calibration.size,
                            horizontalPosition = calibration.horizontalPosition,
                            verticalPosition = calibration.verticalPosition,
                            rotation = calibration.rotation,
                            isMirrored = calibration.isMirrored,
                            isVerticallyMirrored = calibration.isVerticallyMirrored,
                            correction = calibration.correction,
                            webGeometry = calibration.webGeometry?.let {
                                json.encodeToJsonElement(ProjectionWebGeometry.serializer(), it)
                            },
                        )))
                    }
                }
            }
        }
        return value.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * number and flag add PREFIX to the key themselves. text does not, so its callers pass the
     * full key.
     */
    private fun JsonObject.number(key: String, fallback: Double): Double =
        (this["$PREFIX$key"] as? JsonPrimitive)?.doubleOrNull ?: fallback

    private fun JsonObject.flag(key: String): Boolean =
        (this["$PREFIX$key"] as? JsonPrimitive)?.booleanOrNull ?: false

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * webGeometry stays a raw JsonElement so that a bad geometry cannot fail the whole entry.
     * Entries that lack isVerticallyMirrored or webGeometry still decode through the defaults.
     */
    @Serializable
    private data class CalibrationWire(
        val size: Double,
        val horizontalPosition: Double,
        val verticalPosition: Double,
        val rotation: Double,
        val isMirrored: Boolean,
        val isVerticallyMirrored: Boolean = false,
        val correction: ProjectionQuad,
        val webGeometry: JsonElement? = null,
    )
}
