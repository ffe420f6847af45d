/*
 * Drives an account deletion flow through one state flow: it restores a stored deletion record,
 * verifies the user by password or a Google token, has the server prepare and then confirm
 * deletion, and follows the server's receipt. Most actions run through runOperation, which uses
 * the busy flag to let one action run at a time and turns failures into a DeletionIssue. The
 * record is saved before confirmation is sent and after each receipt, so restore or query can pick
 * up an interrupted flow. While the screen is in the foreground and the receipt is pending,
 * schedulePoll keeps the status refreshed.
 */
package vip.artpanda.android.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * gateway talks to the server, store keeps the DeletionRecord and is used on io, currentSession
 * looks up the signed-in session at call time, onAccepted gets the account id for local cleanup
 * once deletion is accepted, and deletionAllowed can block verify and confirm with DEVICE_UPDATE.
 */
class AccountDeletionViewModel(
    private val gateway: DeletionGateway,
    private val store: DeletionStore,
    private val currentSession: suspend () -> AccountSession?,
    private val onAccepted: suspend (String) -> Unit,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val deletionAllowed: () -> Boolean = { true },
) : ViewModel() {
    // Restore, restart, open, restoreMissing and some dismiss branches replace the whole state;
    // other steps copy it.
    private val mutable = MutableStateFlow(AccountDeletionState())
    val state: StateFlow<AccountDeletionState> = mutable.asStateFlow()
    // Latest job launched by runOperation.
    private var operation: Job? = null
    private var poll: Job? = null
    // Set by setForeground; schedulePoll only starts a poll while this is true.
    private var foreground = false

    // Reading the stored record starts as soon as the view model exists.
    init { restore() }

    fun restore() = runOperation {
        try {
            val record = withContext(io) { store.read() }
            // The state is replaced whole, but busy stays true because runOperation's guard must
            // hold until its finally block clears it.
            mutable.value = AccountDeletionState(
                visible = record != null,
                loading = false,
                busy = true,
                record = record,
                prepared = record?.prepared,
                receipt = record?.receipt,
            )
            if (record == null) return@runOperation
            val receipt = record.receipt
            // A record with no receipt, or one not yet accepted, may have been confirmed with a
            // lost response, so its status is fetched from the server.
            if (receipt?.accepted != true) {
                queryRecord(record)
                return@runOperation
            }
            // An accepted receipt goes through receive again so unfinished local cleanup is
            // retried; if it is still pending and no issue arose, the record receive just put into
            // state is queried.
            receive(record, receipt)
            if (receipt.status == "pending" && state.value.issue == null) {
                queryRecord(checkNotNull(state.value.record))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutable.update { it.copy(visible = true, loading = false, issue = DeletionIssue.STORAGE) }
        }
    }

    // Not an operation, so it sets no busy flag; it is ignored while an action runs or the state
    // is loading.
    fun open(session: AccountSession) {
        val value = state.value
        if (value.busy || value.loading) return
        // With nothing stored and no storage fault the flow starts fresh for this session;
        // otherwise the stored record or storage error is shown again and a stored record is
        // re-queried.
        if (value.record == null && value.issue != DeletionIssue.STORAGE) {
            mutable.value = AccountDeletionState(visible = true, loading = false, session = session)
            return
        }
        mutable.update { it.copy(visible = true) }
        if (state.value.record != null) query()
    }

    fun showReceipt() {
        mutable.update { it.copy(visible = true) }
        if (state.value.needsQuery) query()
    }

    // Leaving the foreground cancels a waiting poll; returning schedules one if the state still
    // allows it.
    fun setForeground(value: Boolean) {
        foreground = value
        if (value) schedulePoll() else {
            poll?.cancel()
            poll = null
        }
    }

    fun dismiss() {
        if (state.value.busy) return
        runOperation {
            val value = state.value
            // && binds tighter than ||, so the flow is terminal when the receipt is expired, or
            // completed with local cleanup done; completed with localCleanupComplete false only
            // hides the panel. Without a record the let yields null, which is not terminal.
            val terminal = value.record?.let { record ->
                value.receipt?.status == "expired" || value.receipt?.status == "completed" &&
                    record.localCleanupComplete
            } == true
            // Only a terminal flow wipes the stored record.
            if (terminal) {
                withContext(io) { store.clear() }
                mutable.value = AccountDeletionState(loading = false)
                return@runOperation
            }
            // Nothing to keep, so the state resets; otherwise the record or storage issue stays
            // for the next open.
            if (value.record == null && value.issue != DeletionIssue.STORAGE) {
                mutable.value = AccountDeletionState(loading = false)
                return@runOperation
            }
            mutable.update { it.copy(visible = false) }
        }
    }

    fun restart() = runOperation {
        // A failed check throws IllegalStateException, which issue maps to INVALID.
        check(state.value.canRestart)
        val session = currentSession()
        withContext(io) {
            store.clear()
        }
        // Busy stays true until runOperation finishes; without a session the user sees a SESSION
        // issue.
        mutable.value = AccountDeletionState(
            visible = true,
            loading = false,
            busy = true,
            session = session,
            issue = if (session == null) DeletionIssue.SESSION else null,
        )
    }

    fun verifyPassword(password: String, locale: String) {
        // An empty password is dropped without starting an operation.
        if (password.isEmpty()) return
        verify(locale) { session ->
            buildJsonObject {
                put("scope", "delete_account")
                put("account_id", session.accountId)
                put("password", password)
            }
        }
    }

    fun verifyGoogle(locale: String, authorize: suspend (String) -> String) = verify(locale) { session ->
        check(session.provider == "google")
        val challenge = gateway.googleChallenge()
        // A challenge whose expiry is not in the future fails require before authorize is called,
        // and the IllegalArgumentException maps to INVALID.
        require(Instant.parse(challenge.expiresAt).isAfter(Instant.now()))
        val token = authorize(challenge.nonce)
        buildJsonObject {
            put("provider", "google")
            put("challenge_id", challenge.challengeId)
            put("id_token", token)
        }
    }

    private fun verify(
        locale: String,
        verification: suspend (AccountSession) -> JsonObject,
    ) = runOperation {
        // A missing session becomes an AuthFailure with code SESSION, which issue maps to
        // DeletionIssue.SESSION.
        val session = state.value.session ?: throw AuthFailure(401, "SESSION", "")
        // Once a deletion is prepared or recorded, no second verification starts.
        if (state.value.record != null || state.value.prepared != null) return@runOperation
        if (!deletionAllowed()) {
            mutable.update { it.copy(issue = DeletionIssue.DEVICE_UPDATE) }
            return@runOperation
        }
        // The session is checked again around each suspending step, so a sign-out or account
        // switch during verification or preparation ends with a SESSION issue instead of storing a
        // prepared deletion for another session.
        requireSession(session)
        // The proof builder gets 120_000 ms, two minutes, which covers the user's Google sign-in.
        val proofValue = withTimeout(120_000) { verification(session) }
        requireSession(session)
        val prepared = gateway.prepare(session, locale, proofValue).validate()
        requireSession(session)
        mutable.update { it.copy(prepared = prepared, issue = null) }
    }

    fun confirm() = runOperation {
        val value = state.value
        if (!value.canConfirm) return@runOperation
        if (!deletionAllowed()) {
            mutable.update { it.copy(issue = DeletionIssue.DEVICE_UPDATE) }
            return@runOperation
        }
        val session = checkNotNull(value.session)
        requireSession(session)
        val prepared = checkNotNull(value.prepared)
        // Past confirmBefore the prepared deletion is unusable: with a record, a confirm may
        // already have reached the server, so its status is queried; otherwise the preparation is
        // dropped with EXPIRED.
        if (!Instant.parse(prepared.confirmBefore).isAfter(Instant.now())) {
            val record = value.record
            if (record != null) queryRecord(record) else mutable.update {
                it.copy(prepared = null, issue = DeletionIssue.EXPIRED)
            }
            return@runOperation
        }
        // A record from an earlier attempt is reused with its stored fields; otherwise one is
        // built from the session and the prepared deletion.
        val record = value.record
            ?: DeletionRecord(session.accountId, session.id, prepared)
        // Saving before sending means a lost response or a killed app still leaves a record that
        // restore or query can ask the server about.
        withContext(io) { store.save(record) }
        mutable.update { it.copy(record = record, receipt = null) }
        try {
            // The receipt must match the prepared deletion id; any failure leaves the outcome
            // unknown, so the status is queried rather than reporting an error.
            val receipt = gateway.confirm(record).validate(prepared.deletionId)
            receive(record, receipt)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            queryRecord(record)
        }
    }

    // Uses the record in state, or reads it from the store when the state has none.
    fun query() = runOperation {
        val record = state.value.record
        if (record != null) queryRecord(record) else restoreMissing()
    }

    private suspend fun restoreMissing() {
        val record = withContext(io) { store.read() }
        if (record == null) {
            mutable.value = AccountDeletionState(loading = false)
            return
        }
        mutable.update { it.copy(record = record, prepared = record.prepared) }
        queryRecord(record)
    }

    // Failures set an issue instead of throwing: TOKEN when the server rejects the deletion token,
    // UNCERTAIN otherwise, since the deletion may or may not have happened.
    private suspend fun queryRecord(record: DeletionRecord) {
        try {
            val receipt = gateway.status(record).validate(record.prepared.deletionId)
            receive(record, receipt)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update {
                it.copy(
                    issue = if (error is AuthFailure && error.code == "DELETION_TOKEN_INVALID") {
                        DeletionIssue.TOKEN
                    } else {
                        DeletionIssue.UNCERTAIN
                    },
                )
            }
        }
    }

    // Publishes the receipt at once with issues cleared, runs local cleanup when the receipt is
    // accepted and cleanup is not yet done, saves the record and decides which session may
    // continue.
    private suspend fun receive(record: DeletionRecord, receipt: DeletionReceipt) {
        var updated = record.copy(receipt = receipt)
        mutable.update { it.copy(record = updated, prepared = record.prepared, receipt = receipt, issue = null) }
        var cleanupFailed = false
        if (receipt.accepted && !record.localCleanupComplete) {
            try {
                onAccepted(record.accountId)
                updated = updated.copy(localCleanupComplete = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                cleanupFailed = true
            }
        }
        // On a failed cleanup nothing is saved, so the stored record keeps localCleanupComplete
        // false and the next receive runs onAccepted again.
        if (cleanupFailed) {
            mutable.update { it.copy(issue = DeletionIssue.CLEANUP) }
            return
        }
        withContext(io) { store.save(updated) }
        // After acceptance no session is kept; before it, only a current session for the same
        // account; a "prepared" receipt with another account signed in gives a null session and a
        // SESSION issue.
        val authorized = if (receipt.accepted) null else currentSession()
            ?.takeIf { it.accountId == record.accountId }
        mutable.update {
            it.copy(
                record = updated,
                session = authorized,
                issue = if (receipt.status == "prepared" && authorized == null) DeletionIssue.SESSION else null,
            )
        }
    }

    private suspend fun requireSession(session: AccountSession) {
        val current = currentSession()
        // A null current session fails this test too, so signing out counts as a mismatch.
        if (current?.id != session.id || current.accountId != session.accountId) {
            throw AuthFailure(401, "SESSION", "")
        }
    }

    private fun runOperation(action: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (state.value.busy) return
        // A waiting poll is cancelled so it cannot query alongside the action, and the old issue
        // is cleared so it does not outlive the new attempt.
        poll?.cancel()
        poll = null
        mutable.update { it.copy(busy = true, issue = null) }
        operation = viewModelScope.launch {
            try {
                action()
            } catch (_: TimeoutCancellationException) {
                // Verification took longer than its limit.
                mutable.update { it.copy(issue = DeletionIssue.NETWORK) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(issue = issue(error)) }
            } finally {
                // Busy must be false before schedulePoll runs, since it declines to poll while
                // busy.
                mutable.update { it.copy(busy = false, loading = false) }
                schedulePoll()
            }
        }
    }

    private fun schedulePoll() {
        poll?.cancel()
        poll = null
        val value = state.value
        // Any issue stops polling until another action clears it.
        if (!foreground || value.busy || value.receipt?.status != "pending" ||
            value.issue != null
        ) return
        // Without a retry delay from the server no poll is scheduled.
        val delaySeconds = value.receipt.retryAfterSeconds ?: return
        // The poll queries as an operation, which schedules the next poll while still pending.
        poll = viewModelScope.launch { delayedPoll(delaySeconds) }
    }

    // Unknown AuthFailure codes become RATE_LIMIT at status 429 and NETWORK otherwise, so status
    // 503 gives NETWORK; any other exception, such as a failed check, require or Instant.parse,
    // gives INVALID.
    private fun issue(error: Exception): DeletionIssue = when (error) {
        is SecureStorageFailure -> DeletionIssue.STORAGE
        is AuthFailure -> when (error.code) {
            "SESSION", "ACCOUNT_DISABLED", "EXPIRED" -> DeletionIssue.SESSION
            "REAUTHENTICATION_REQUIRED", "REAUTHENTICATION_FAILED" -> DeletionIssue.VERIFICATION
            "REAUTHENTICATION_MISMATCH" -> DeletionIssue.MISMATCH
            "DELETION_CONFIRMATION_EXPIRED" -> DeletionIssue.EXPIRED
            "GOOGLE_NO_CREDENTIAL", "GOOGLE_UNAVAILABLE" -> DeletionIssue.UNSUPPORTED
            "INVALID_RESPONSE" -> DeletionIssue.INVALID
            else -> if (error.status == 429) DeletionIssue.RATE_LIMIT else DeletionIssue.NETWORK
        }
        else -> DeletionIssue.INVALID
    }
}
