/*
 * Decodes a projector's LAN identity JSON into a validated record, then matches that record
 * against an expected device id or a hotspot SSID. decode accepts several alternative key names
 * for each field and rejects any input that fails validation with INVALID_IDENTITY.
 */
package vip.artpanda.android.projector

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ProjectorLanIdentity(
    val product: String,
    val deviceName: String,
    val deviceId: String
) {
    /**
     * An empty expected string never matches, whatever normalizeId would return for it.
     */
    fun matches(expected: String): Boolean = expected.isNotEmpty() && deviceId == ProjectorProtocol.normalizeId(expected)

    fun matchesHotspot(ssid: String): Boolean {
        if (!HotspotPolicy.acceptsSsid(ssid)) return false
        if (deviceName.equals(ssid, ignoreCase = true)) return true
        // Example: after the first three characters are dropped, "abca1b2c3" gives "A1B2C3", six
        // hex digits, so it matches a deviceId ending in A1B2C3.
        val suffix = ssid.drop(3).uppercase(Locale.ROOT)
        return suffix.length >= 6 && Regex("[0-9A-F]+").matches(suffix) && deviceId.endsWith(suffix)
    }

    companion object {
        fun decode(bytes: ByteArray): ProjectorLanIdentity {
            val root = LanJson.read(bytes, LanError.INVALID_IDENTITY) as? JsonObject
                ?: throw LanException(LanError.INVALID_IDENTITY)
            val product = root.string("product", "product_id", "device_product").uppercase(Locale.ROOT)
            val name = root.string("device_name", "deviceName").trim()
            val id = ProjectorProtocol.normalizeId(root.string("mac", "mac_address", "device_mac"))
            // The id must normalize to exactly 12 characters, and the trimmed name must be
            // non-empty, at most 128 UTF-8 bytes, and pass LanJson.hasControl.
            if (product != "HC15B200" || id.length != 12 || name.isEmpty() || name.toByteArray().size > 128 || LanJson.hasControl(name)) {
                throw LanException(LanError.INVALID_IDENTITY)
            }
            return ProjectorLanIdentity(product = product, deviceName = name, deviceId = id)
        }

        // Only the first key present is used; a non-string value there yields "".
        private fun JsonObject.string(vararg keys: String): String =
            (keys.firstNotNullOfOrNull { key -> get(key) } as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()
    }
}
