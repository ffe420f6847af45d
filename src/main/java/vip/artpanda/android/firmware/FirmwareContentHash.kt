/*
 * Pairs a byte count with a SHA-256 string to describe firmware content and compare it against
 * JSON entries.
 */
package vip.artpanda.android.firmware

import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonObject

data class FirmwareContentHash(val bytes: Int, val sha256: String) {
    /**
     * The byte count must match exactly, while the hash text is compared ignoring case.
     */
    internal fun matches(value: JsonObject) =
        bytes == value.number("bytes") && sha256.equals(value.text("sha256"), true)
    companion object { @Throws(NoSuchAlgorithmException::class) fun of(bytes: ByteArray) = FirmwareContentHash(bytes.size, FirmwarePackageValidator.digest(bytes)) }
}
