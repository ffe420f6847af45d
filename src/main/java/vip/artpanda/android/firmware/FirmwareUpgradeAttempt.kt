/*
 * Holds one submitted upgrade attempt; valid checks the format of every field, and matches tests a
 * device against the attempt either before or after its restart.
 */
package vip.artpanda.android.firmware

import java.util.UUID
import vip.artpanda.android.projector.ProjectorLanAddress

data class FirmwareUpgradeAttempt(
    val id: String,
    val accountId: String,
    val deviceId: String,
    val chip: String,
    val layout: String,
    val ipAddress: String,
    val sourceVersion: String,
    val targetVersion: String,
    val targetWebBuild: String,
    val packageSha256: String,
    val submittedAtMillis: Long,
) {
    /**
     * The id must already be in canonical lowercase UUID form, because an uppercase id changes
     * when it is parsed and printed again. deviceId must be 12 uppercase hex digits that are not
     * all zero.
     */
    internal val valid: Boolean
        get() = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) &&
            accountId.isNotBlank() && accountId.length <= 256 &&
            deviceId.matches(Regex("[0-9A-F]{12}")) && deviceId.any { it != '0' } &&
            chip.isNotEmpty() && chip.length <= 256 &&
            ProjectorLanAddress.valid(ipAddress) &&
            layout in FirmwarePolicy.supportedLayouts &&
            FirmwarePolicy.releaseNumber(sourceVersion) != null &&
            FirmwarePolicy.releaseNumber(targetVersion) != null &&
            targetWebBuild.equals(targetVersion, true) &&
            packageSha256.matches(Regex("[a-fA-F0-9]{64}")) &&
            submittedAtMillis >= 0

    /**
     * Before restart the device must still report sourceVersion; after restart it must report
     * targetVersion. Chip and layout are compared case-sensitively.
     */
    fun matches(device: FirmwareDevice, afterRestart: Boolean): Boolean =
        device.firmware.identity.matches(deviceId) &&
            device.chip == chip &&
            device.layout == layout &&
            device.firmware.version == if (afterRestart) targetVersion else sourceVersion
}
