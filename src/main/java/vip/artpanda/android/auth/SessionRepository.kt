/*
 * Runs each account API call with the stored session's access token and keeps the stored session
 * consistent while tokens are refreshed or cleared. Every call on behalf of an account goes
 * through authorized, which re-reads the stored session by id. It refreshes the token if it
 * expires within 30 seconds and retries once after a 401. The mutex serialises every store write:
 * commit, refresh, invalidate and invalidateAccount all take it. A CancellationException means the
 * stored session was cleared or replaced by another id while the call was running.
 */
package vip.artpanda.android.auth

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

import vip.artpanda.android.inspiration.InspirationItem
import vip.artpanda.android.inspiration.InspirationPage
import vip.artpanda.android.inspiration.InspirationQuery
import vip.artpanda.android.inspiration.InspirationTree
import vip.artpanda.android.support.SupportHistory
import vip.artpanda.android.support.SupportImage
import vip.artpanda.android.support.SupportImageSubmission
import vip.artpanda.android.support.SupportMessage
import vip.artpanda.android.support.SupportSubmission

/** Serialises writes to the stored session behind a single mutex. */
class SessionRepository(
    private val api: AuthApi,
    private val store: SessionStore,
) {
    /**
     * Held by commit, refresh, invalidate and invalidateAccount; a kotlinx Mutex is not reentrant,
     * so code already holding it must not call those methods.
     */
    private val mutation = Mutex()

    suspend fun read(): AccountSession? = withContext(Dispatchers.IO) { store.read() }

    /**
     * Works as a compare-and-set: it saves only while the stored session id still equals
     * expectedId, and a null expectedId means nothing may be stored yet. For example, stored "a"
     * with expectedId "b" throws and writes nothing.
     */
    suspend fun commit(result: LoginResult, expectedId: String?) {
        mutation.withLock {
            withContext(Dispatchers.IO) {
                if (store.read()?.id != expectedId) throw CancellationException()
                store.save(result.session)
            }
        }
    }

    /**
     * The profile's publicId must match the session's accountId before security is fetched. The
     * session is re-read at the end so that tokens refreshed during either call are returned.
     */
    suspend fun restore(original: AccountSession): LoginResult {
        val profile = authorized(original) { api.me(it) }
        if (profile.publicId != original.accountId) {
            throw AuthFailure(0, "IDENTITY", "账号资料不匹配，请重新登录。")
        }
        val security = authorized(original) { api.security(it) }
        return LoginResult(current(original.id), profile, security)
    }

    suspend fun profile(original: AccountSession): AccountProfile {
        val profile = authorized(original) { api.me(it) }
        if (profile.publicId != original.accountId) {
            throw AuthFailure(0, "IDENTITY", "账号资料不匹配，请重新登录。")
        }
        return profile
    }

    suspend fun security(original: AccountSession): AccountSecurity = authorized(original) { api.security(it) }

    suspend fun prepareDeletion(original: AccountSession, locale: String, verification: JsonObject): DeletionPrepared =
        authorized(original) { api.prepareDeletion(it, locale, verification) }

    /** Clears the stored session only if it belongs to the given account. */
    suspend fun invalidateAccount(accountId: String) {
        mutation.withLock {
            withContext(Dispatchers.IO) {
                // With nothing stored there is nothing to clear, so the block returns early.
                val current = store.read() ?: return@withContext
                if (current.accountId == accountId) store.clear(current.id)
            }
        }
    }

    suspend fun saveProfile(original: AccountSession, name: String, bio: String, avatar: ByteArray?): AccountProfile {
        val updated = authorized(original) { api.saveProfile(it, name, bio, avatar) }
        if (updated.publicId != original.accountId) throw AuthFailure(0, "IDENTITY", "账号资料不匹配，请重新登录。")
        return updated
    }

    suspend fun setLanguage(original: AccountSession, language: String) {
        authorized(original) { api.setLanguage(it, language) }
    }

    suspend fun inspirationCategories(original: AccountSession): InspirationTree =
        authorized(original) { api.inspirationCategories(it) }

    suspend fun inspirationItems(
        original: AccountSession,
        query: InspirationQuery,
    ): InspirationPage =
        authorized(original) { api.inspirationItems(it, query) }

    suspend fun inspirationItem(original: AccountSession, id: String): InspirationItem =
        authorized(original) { api.inspirationItem(it, id) }

    suspend fun submitSupportMessage(original: AccountSession, request: SupportSubmission): SupportMessage =
        authorized(original) { api.submitSupportMessage(it, request) }

    suspend fun submitSupportImage(original: AccountSession, request: SupportImageSubmission): SupportMessage =
        authorized(original) { api.submitSupportImage(it, request) }

    suspend fun supportImage(original: AccountSession, id: String): SupportImage =
        authorized(original) { api.supportImage(it, id) }

    suspend fun supportMessages(original: AccountSession, before: String?): SupportHistory =
        authorized(original) { api.supportMessages(it, before) }

    /**
     * Throws when the stored session is missing or has a different id, which stops callers holding
     * a stale session.
     */
    private suspend fun current(id: String): AccountSession =
        read()?.takeIf { it.id == id } ?: throw CancellationException()

    private suspend fun <T> authorized(
        original: AccountSession,
        request: suspend (String) -> T,
    ): T {
        var session = current(original.id)
        // Uses a 30 second margin: a token expiring in 20 seconds is refreshed before the request
        // is sent.
        if (Instant.parse(session.tokens.accessExpiresAt).isBefore(Instant.now().plusSeconds(30))) {
            session = refresh(session)
        }
        try {
            // The re-check after success drops the result if the session was cleared or replaced
            // while the request was in flight.
            return request(session.tokens.accessToken).also { current(original.id) }
        } catch (error: AuthFailure) {
            // A disabled account clears the session and is rethrown without a retry.
            if (error.code == "ACCOUNT_DISABLED") {
                invalidate(original.id)
                throw error
            }
            // Only a 401 leads to one refresh and one retry; any other failure propagates
            // unchanged.
            if (error.status != 401) throw error
            session = refresh(session)
        }
        return try {
            request(session.tokens.accessToken).also { current(original.id) }
        } catch (error: AuthFailure) {
            // A second failure with 401 or a disabled account clears the session before
            // rethrowing.
            if (error.status == 401 || error.code == "ACCOUNT_DISABLED") invalidate(original.id)
            throw error
        }
    }

    private suspend fun refresh(original: AccountSession): AccountSession = mutation.withLock {
        val current = current(original.id)
        // If another caller refreshed while this one waited for the lock, the refresh token
        // differs, and the stored session is returned without a network call.
        if (current.tokens.refreshToken != original.tokens.refreshToken) return@withLock current
        // A refresh token at or past its expiry clears the session and fails as 401 EXPIRED
        // without contacting the server.
        if (!Instant.parse(current.tokens.refreshExpiresAt).isAfter(Instant.now())) {
            withContext(Dispatchers.IO) { store.clear(current.id) }
            throw AuthFailure(401, "EXPIRED", "登录已过期，请重新登录。")
        }
        try {
            val tokens = api.refresh(current.tokens.refreshToken)
            // Confirms the session is still stored under this id before the new tokens are saved.
            current(current.id)
            val updated = current.copy(tokens = tokens)
            withContext(Dispatchers.IO) { store.save(updated) }
            updated
        } catch (error: AuthFailure) {
            // Only a 401 or 403 from the refresh clears the session; other failures leave it
            // stored for a later attempt.
            if (error.status == 401 || error.status == 403) withContext(Dispatchers.IO) { store.clear(current.id) }
            throw error
        }
    }

    suspend fun invalidate(id: String) {
        mutation.withLock {
            withContext(Dispatchers.IO) { store.clear(id) }
        }
    }

    /**
     * The local session is cleared first, so sign-out succeeds locally even if the logout call
     * fails with an AuthFailure.
     */
    suspend fun signOut(original: AccountSession) {
        invalidate(original.id)
        try {
            api.logout(original.tokens.accessToken)
        } catch (_: AuthFailure) {
            // The local credential is already gone; server cleanup is best-effort.
        }
    }
}
