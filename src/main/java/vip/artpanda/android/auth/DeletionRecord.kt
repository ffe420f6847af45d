package vip.artpanda.android.auth

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A deletion of accountId prepared in session sessionId, kept before it is confirmed so that its
 * outcome can still be asked for after the app stops. localCleanupComplete is set once the local
 * files of the account are gone.
 */
@Serializable
data class DeletionRecord(
    val accountId: String,
    val sessionId: String,
    val prepared: DeletionPrepared,
    val receipt: DeletionReceipt? = null,
    val localCleanupComplete: Boolean = false,
) {
    /** Throws IllegalArgumentException (or a parse error) unless every part is well formed. */
    fun validate(): DeletionRecord {
        require(UUID.fromString(accountId).toString() == accountId && sessionId.isNotBlank())
        prepared.validate()
        receipt?.validate(prepared.deletionId)
        return this
    }
}
