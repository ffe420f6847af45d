/*
 * Deserializes a support image record; validate() checks each field in turn, throws on the first
 * failure and otherwise returns the same instance so calls can be chained.
 */
package vip.artpanda.android.support

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Serializable
data class SupportImage(
    val id: String,
    val url: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("byte_size") val byteSize: Long,
    val width: Int,
    val height: Int,
) {
    // Only plain HTTPS URLs without credentials or a fragment are accepted.
    internal fun validatedUrl(): HttpUrl {
        // Unparseable or non-HTTP(S) strings give null here and fail with
        // IllegalArgumentException.
        val parsed = requireNotNull(url.toHttpUrlOrNull())
        require(parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.fragment == null)
        return parsed
    }

    fun validate(): SupportImage {
        require(SupportProtocol.validId(id) && SupportProtocol.IMAGE_FORMATS.containsKey(contentType))
        // Zero-byte images fail, while a size equal to the maximum passes.
        require(byteSize in 1L..SupportProtocol.MAX_IMAGE_BYTES)
        require(SupportProtocol.validImageSize(width, height))
        // Parsed only to reject malformed ISO-8601 text; an expiry already in the past is not
        // rejected.
        Instant.parse(expiresAt)
        validatedUrl()
        return this
    }
}
