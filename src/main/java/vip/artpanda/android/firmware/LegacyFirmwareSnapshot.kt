/*
 * Holds what identifies a legacy firmware install and derives a fingerprint by digesting a
 * newline-joined subset of those fields as bytes.
 */
package vip.artpanda.android.firmware

import java.security.NoSuchAlgorithmException

/**
 * Data-class equality covers every field, including ipAddress and reportedVersion, so two
 * snapshots can be unequal yet share a fingerprint.
 */
data class LegacyFirmwareSnapshot(
    val deviceId: String,
    val product: String,
    val oemVersion: String,
    val chip: String,
    val index: FirmwareContentHash,
    val core: FirmwareContentHash?,
    val fullStream: FirmwareContentHash?,
    val nativeCode: String,
    val layout: String,
    val nativeUi: String,
    val reportedVersion: Int?,
    val ipAddress: String,
) {
    /**
     * Recomputed on each read; nativeUi counts only up to its first colon, and a null core or
     * fullStream joins as the text "null".
     */
    val fingerprint: String
        @Throws(NoSuchAlgorithmException::class)
        get() = FirmwarePackageValidator.digest(
            listOf(
                deviceId,
                product,
                oemVersion,
                chip,
                index.toString(),
                core.toString(),
                fullStream.toString(),
                nativeCode,
                layout,
                nativeUi.substringBefore(':'),
            ).joinToString("\n").toByteArray(),
        )
}
