package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The package's integrity block; FirmwareRelease.validate requires it to repeat the package size
 * and SHA-256 and to ask for the downloaded bytes to be verified.
 */
@Serializable
data class FirmwareIntegrity(
    val algorithm: String,
    val size: Int,
    val sha256: String,
    @SerialName("client_download_bytes_verification_required") val clientDownloadBytesVerificationRequired: Boolean,
)
