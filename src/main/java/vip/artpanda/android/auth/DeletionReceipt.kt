/*
 * Models an account-deletion receipt decoded from snake_case JSON, and checks that it matches the
 * requested deletion id and that its status agrees with its timestamps. The accepted property
 * treats only pending and completed as accepted, and validate builds its status rules on that
 * split.
 */
package vip.artpanda.android.auth

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In validate, a null retryAfterSeconds counts as 0, so a pending receipt without it fails.
 * Prepared or expired receipts must lack both acceptedAt and completedAt. A malformed timestamp
 * makes Instant.parse throw DateTimeParseException.
 */
@Serializable data class DeletionReceipt(
    @SerialName("deletion_id") val deletionId: String,
    val status: String,
    @SerialName("accepted_at") val acceptedAt: String? = null,
    @SerialName("expected_completion_at") val expectedCompletionAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("retry_after_seconds") val retryAfterSeconds: Long? = null,
    val message: String,
    @SerialName("receipt_expires_at") val receiptExpiresAt: String,
    @SerialName("apple_revocation_status") val appleRevocationStatus: String? = null,
    @SerialName("next_action") val nextAction: String? = null
) { val accepted get() = status == "pending" || status == "completed"
  // Checks the receipt belongs to [id] and is internally consistent; throws IllegalArgumentException otherwise.
  fun validate(id: String) = apply { require(deletionId == id && status in setOf("prepared", "expired", "pending", "completed")); require(message.isNotBlank()); Instant.parse(receiptExpiresAt); listOfNotNull(acceptedAt, expectedCompletionAt, completedAt).forEach(Instant::parse); if (accepted) require(acceptedAt != null) else require(acceptedAt == null && completedAt == null); if (status == "pending") require(expectedCompletionAt != null && completedAt == null && (retryAfterSeconds ?: 0) >= 5); if (status == "completed") require(completedAt != null) } }
