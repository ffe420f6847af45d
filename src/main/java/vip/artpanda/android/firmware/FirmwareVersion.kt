/*
 * Builds a firmware version from two device responses. The settings JSON supplies the LAN
 * identity, which must match the expected device id, and the served page supplies the release
 * number. The platform string comes from the settings' version field only if it is non-empty after
 * trimming, at most 64 UTF-8 bytes, and free of control characters; otherwise it is null.
 */
package vip.artpanda.android.firmware

import kotlin.text.Charsets
import kotlinx.serialization.json.JsonObject
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanJson
import vip.artpanda.android.projector.ProjectorLanIdentity

data class FirmwareVersion(
    val identity: ProjectorLanIdentity,
    val version: String,
    val releaseNumber: Int,
    val platformVersion: String?
) {
    companion object {
        fun decode(
            settings: ByteArray,
            page: ByteArray,
            expectedDeviceId: String
        ): FirmwareVersion {
            val identity = ProjectorLanIdentity.decode(settings)
            // The identity is checked before the page is read, so a wrong device fails with
            // IDENTITY_MISMATCH.
            if (!identity.matches(expectedDeviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
            val releaseNumber = ServedFirmwareMetadata.releaseNumber(page)
                ?: throw FirmwareException(FirmwareError.NOT_REPORTED)
            val root = LanJson.read(settings, LanError.INVALID_IDENTITY) as? JsonObject
            val platform = root?.get("version").firmwareString()
                ?.trim()
                ?.takeIf { text ->
                    text.isNotEmpty() &&
                        text.toByteArray(Charsets.UTF_8).size <= 64 &&
                        !LanJson.hasControl(text)
                }
            return FirmwareVersion(
                identity = identity,
                version = "V$releaseNumber",
                releaseNumber = releaseNumber,
                platformVersion = platform
            )
        }
    }
}
