/*
 * Holds a decoded deletion-preparation reply; callers should call validate before use, which
 * throws on any malformed field and otherwise returns the same object for chaining.
 */
package vip.artpanda.android.auth

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeletionPrepared(
    @SerialName("deletion_id")
    val deletionId: String,
    val status: String,
    @SerialName("deletion_token")
    val deletionToken: String,
    @SerialName("confirm_before")
    val confirmBefore: String,
    @SerialName("receipt_expires_at")
    val receiptExpiresAt: String,
    @SerialName("completion_window_seconds")
    val completionWindowSeconds: Long,
    val notice: String,
    @SerialName("retention_notice")
    val retentionNotice: String? = null,
) {
    fun validate(): DeletionPrepared {
        // The round trip demands the canonical lowercase hyphenated UUID form, so uppercase input
        // fails.
        require(UUID.fromString(deletionId).toString() == deletionId)
        // The token must be exactly 43 URL-safe base64 characters.
        require(status == "prepared" && deletionToken.matches(Regex("[A-Za-z0-9_-]{43}")))
        // Results are discarded; only the parse exception matters.
        Instant.parse(confirmBefore)
        Instant.parse(receiptExpiresAt)
        require(completionWindowSeconds > 0 && notice.isNotBlank())
        return this
    }

    /**
     * Omits the token and IDs from logs.
     */
    override fun toString(): String = "DeletionPrepared(status=$status)"
}
