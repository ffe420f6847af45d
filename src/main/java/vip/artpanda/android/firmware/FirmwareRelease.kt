/*
 * Describes a firmware release manifest and checks it against a fixed compatibility and package
 * policy. FirmwarePolicy supplies the version parsing, the size ceiling and the download-address
 * check, and any failed check throws FirmwareException with INVALID_MANIFEST.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareRelease(
    @SerialName("reported_version") val reportedVersion: String,
    @SerialName("web_build") val webBuild: String? = null,
    @SerialName("publication_ready") val publicationReady: Boolean,
    @SerialName("package") val packageInfo: FirmwarePackage,
    val compatibility: FirmwareCompatibility
) {
    fun validate(layout: String?) {
        // A chips list that is present but empty fails validation, while a missing (null) list
        // passes.
        val hasFutureOtaMetadata = compatibility.chips?.isEmpty() == true
        // The checks are joined with OR, so evaluation stops at the first failing check. A null
        // layout skips the layout match. The size must be between 1,088 and MAX_PACKAGE_BYTES
        // inclusive, so a 1,087-byte package fails.
        val invalid = FirmwarePolicy.releaseNumber(reportedVersion) == null ||
            !publicationReady ||
            compatibility.products != listOf("HC15B200") ||
            compatibility.models != listOf("Y02") ||
            compatibility.wildcardsAllowed ||
            compatibility.fromVersions.isEmpty() ||
            compatibility.fromVersions.any { FirmwarePolicy.releaseNumber(it) == null } ||
            hasFutureOtaMetadata ||
            (layout != null && packageInfo.layoutId != layout) ||
            packageInfo.size !in 1_088..FirmwarePolicy.MAX_PACKAGE_BYTES ||
            !Regex("[a-fA-F0-9]{64}").matches(packageInfo.sha256) ||
            packageInfo.writePartitions != listOf(4) ||
            packageInfo.layoutMigration ||
            !FirmwarePolicy.packageAddress(packageInfo.url) ||
            !packageInfo.integrity.algorithm.equals("SHA-256", ignoreCase = true) ||
            packageInfo.integrity.size != packageInfo.size ||
            !packageInfo.integrity.sha256.equals(packageInfo.sha256, ignoreCase = true) ||
            !packageInfo.integrity.clientDownloadBytesVerificationRequired
        if (invalid) throw FirmwareException(FirmwareError.INVALID_MANIFEST)
    }
}
