/*
 * Decodes a firmware update manifest and returns its latest release only after fixed schema,
 * channel, product and model checks, plus an optional layout match.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareManifest(
    @SerialName("schema_version") val schemaVersion: Int,
    val channel: String,
    val enabled: Boolean,
    val product: String,
    val model: String,
    val layout: FirmwareLayout? = null,
    val latest: FirmwareRelease? = null,
) {
    // Returns the validated latest release, or null when updates are disabled or none is published.
    @Throws(FirmwareException::class)
    fun release(expectedLayout: String? = null): FirmwareRelease? {
        // Any identity mismatch throws instead of returning null, so a foreign manifest never
        // reads as "no update".
        if (schemaVersion != 1 || channel != "stable" || product != "HC15B200" || model != "Y02") {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
        // A missing layout fails whenever a layout is expected, because layout?.id is then null.
        if (expectedLayout != null &&
            (layout?.id != expectedLayout || layout.protocol != "ota_layout_v1" || layout.clientLayoutCheckRequired != true)
        ) {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
        if (!enabled || latest == null) return null
        // Only a release that will actually be returned gets validated.
        latest.validate(expectedLayout)
        return latest
    }
}
