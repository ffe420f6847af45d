/*
 * Declares the suspending account-deletion calls: prepare from a session, locale and verification
 * JSON, then confirm or check status by record.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.json.JsonObject

interface DeletionGateway {
    suspend fun prepare(
        session: AccountSession,
        locale: String,
        verification: JsonObject,
    ): DeletionPrepared

    suspend fun confirm(record: DeletionRecord): DeletionReceipt
    suspend fun status(record: DeletionRecord): DeletionReceipt
    suspend fun googleChallenge(): SocialChallenge
}
