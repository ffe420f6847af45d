/*
 * Implements DeletionGateway by delegating: preparation goes through the session repository, while
 * the Google challenge, confirmation and status calls go straight to the API.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.json.JsonObject

class AccountDeletionGateway(
    private val api: AuthApi,
    private val repository: SessionRepository
) : DeletionGateway {
    override suspend fun prepare(
        session: AccountSession,
        locale: String,
        verification: JsonObject
    ): DeletionPrepared = repository.prepareDeletion(session, locale, verification)

    override suspend fun googleChallenge(): SocialChallenge = api.googleChallenge()

    /**
     * Both confirm and status send only the record's prepared data, not the whole record.
     */
    override suspend fun confirm(record: DeletionRecord): DeletionReceipt =
        api.confirmDeletion(record.prepared)

    override suspend fun status(record: DeletionRecord): DeletionReceipt =
        api.deletionStatus(record.prepared)
}
