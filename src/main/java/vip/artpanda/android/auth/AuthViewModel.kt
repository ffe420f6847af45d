/*
 * Drives the sign-in screen: one AuthUiState flow holds the legal documents, consent, email form,
 * busy flag and signed-in session, and the public methods change it through atomic update calls.
 * At start it loads the legal catalog for the current locale and restores any saved session from
 * SessionRepository. Email sign-in, registration, password reset and Google sign-in all go through
 * request. That method allows one active operation, tags it with a generation ticket, and drops a
 * late result once cancelRequest or a newer request has moved the ticket on. Successful logins
 * pass through commit, which stores the session and then shows it, and signing out invalidates the
 * session before clearing the screen.
 */
package vip.artpanda.android.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.Normalizer
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Takes the API and session store, an optional GoogleSignIn helper, and a provider sign-out
 * callback that defaults to doing nothing.
 */
class AuthViewModel internal constructor(
    internal val api: AuthApi,
    private val repository: SessionRepository,
    private val google: GoogleSignIn = GoogleSignIn(),
    private val onProviderSignOut: () -> Unit = {},
) : ViewModel() {
    // Every write goes through update on this flow, so coroutines running at the same time do not
    // lose each other's edits; readers get only the read-only view below.
    private val mutable = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = mutable.asStateFlow()
    // Each kind of work has its own job, so a new catalog load, document load or request cancels
    // only its own predecessor.
    private var catalogJob: Job? = null
    private var documentJob: Job? = null
    private var operation: Job? = null
    // Bumped by request and cancelRequest; a running request touches state only while its ticket
    // still equals this value.
    internal var generation: Long = 0
    // Ticket for catalog loads, so an older catalog response that arrives late cannot overwrite a
    // newer one.
    private var legalGeneration = 0L
    // Holds the value returned by LegalLanguage.forPreference, so a new preference that maps to
    // the same value causes no reload.
    private var legalLocale = "en"

    init {
        // Clears the launching flag after 750 ms, independently of the catalog load and session
        // restore below, which start at the same time.
        viewModelScope.launch {
            delay(750)
            mutable.update { it.copy(launching = false) }
        }
        reloadLegal()
        restore()
    }

    fun setLegalLocale(locale: String) {
        val requested = LegalLanguage.forPreference(locale)
        if (requested == legalLocale) return
        legalLocale = requested
        // Documents and consent belong to the old language, so the open document, any running
        // request and the consent box are cleared before the new catalog is fetched.
        closeLegal()
        cancelRequest()
        mutable.update {
            it.copy(documents = emptyList(), accepted = false)
        }
        reloadLegal()
    }

    fun reloadLegal() {
        // Ticket and locale are captured before launching, so if a later call bumps
        // legalGeneration, this load's result is ignored even when its cancel comes too late.
        val ticket = ++legalGeneration
        val locale = legalLocale
        catalogJob?.cancel()
        catalogJob = viewModelScope.launch {
            mutable.update { it.copy(legalLoading = true, legalError = null) }
            try {
                val documents = api.legalCatalog(locale)
                if (ticket == legalGeneration) mutable.update {
                    // Consent survives a reload only when the new list equals the old one; a
                    // changed version of either document unticks the box.
                    it.copy(legalLoading = false, documents = documents, accepted = it.accepted && it.documents == documents)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // On failure the documents are emptied and consent dropped, so toggleConsent and
                // requireConsent refuse until a reload succeeds.
                if (ticket == legalGeneration) mutable.update { it.copy(legalLoading = false, documents = emptyList(), legalError = message(failure), accepted = false) }
            }
        }
    }

    private fun restore() {
        viewModelScope.launch {
            try {
                // The stored session is shown first, then replaced by the session, profile and
                // security that repository.restore returns.
                val saved = repository.read()
                mutable.update { it.copy(session = saved) }
                if (saved != null) {
                    val restored = repository.restore(saved)
                    mutable.update { current ->
                        current.copy(
                            session = restored.session,
                            profile = restored.profile,
                            security = restored.security,
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // A cancelled restore ends quietly.
            } catch (failure: Exception) {
                // After a failure the screen keeps whichever session can still be read from
                // storage, or null if that read also fails.
                val retained = runCatching { repository.read() }.getOrNull()
                mutable.update { it.copy(session = retained, error = message(failure)) }
            } finally {
                // Runs on success, failure and cancellation, so restoring is always cleared.
                mutable.update { it.copy(restoring = false) }
            }
        }
    }

    /**
     * Commits a newly read profile only while its account and session identity remain
     * current.
     */
    fun acceptProfile(profile: AccountProfile, sessionId: String) {
        mutable.update { current ->
            if (current.session?.id == sessionId && current.session?.accountId == profile.publicId) {
                current.copy(profile = profile)
            } else {
                current
            }
        }
    }

    fun checkSession(sessionId: String) {
        viewModelScope.launch {
            // Returns early if the screen has already moved to another session.
            if (state.value.session?.id != sessionId) return@launch
            val current = try {
                repository.read()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutable.update { it.copy(error = message(failure)) }
                return@launch
            }
            // When storage no longer holds this session id, including when it holds none, the
            // state is rebuilt from defaults with an expiry error, keeping only the legal catalog
            // and its loading flag.
            if (current?.id != sessionId) mutable.update {
                AuthUiState(
                    launching = false,
                    documents = it.documents,
                    legalLoading = it.legalLoading,
                    error = "登录已过期，请重新登录。",
                    restoring = false,
                )
            }
        }
    }

    fun toggleConsent() {
        // Consent can be toggled only with exactly two documents loaded, no catalog load running
        // and no request busy; with one document, for example, the tap is ignored.
        if (state.value.documents.size != 2 || state.value.legalLoading || state.value.busy != null) return
        mutable.update { it.copy(accepted = !it.accepted, consentPrompt = false) }
    }

    private fun requireConsent(): Boolean {
        // Returns true only when consent is ticked and two documents are loaded; otherwise it sets
        // consentPrompt and the caller stops.
        if (state.value.accepted && state.value.documents.size == 2) return true
        mutable.update { it.copy(consentPrompt = true) }
        return false
    }

    fun showEmail() {
        if (!requireConsent() || state.value.busy != null) return
        // selectMode cancels any request and clears codes and secrets before the form opens in
        // sign-in mode.
        selectMode(EmailMode.SIGN_IN)
        mutable.update { it.copy(formVisible = true) }
    }

    fun closeForm() {
        // The running request is cancelled first, so a late result cannot write into the form
        // after it closes.
        cancelRequest()
        mutable.update {
            it.copy(
                formVisible = false,
                password = "",
                confirmation = "",
                code = "",
                challenge = null,
                resetGrant = null,
                error = null,
                status = null,
                validation = null,
            )
        }
    }

    fun selectMode(mode: EmailMode) {
        cancelRequest()
        // Unlike closeForm, this also clears resendAfter, so switching mode lifts any wait on the
        // code button.
        mutable.update {
            it.copy(
                mode = mode,
                password = "",
                confirmation = "",
                code = "",
                challenge = null,
                resetGrant = null,
                resendAfter = null,
                error = null,
                status = null,
                validation = null,
            )
        }
    }

    fun back() {
        // Holding a reset grant, back keeps the mode but drops the grant, challenge and entered
        // values, so a new code must be requested; otherwise it returns to sign-in.
        if (state.value.resetGrant == null) selectMode(EmailMode.SIGN_IN) else {
            cancelRequest()
            mutable.update { it.copy(password = "", confirmation = "", code = "", challenge = null, resetGrant = null, error = null, validation = null) }
        }
    }

    fun edit(field: AuthField, value: String) {
        // Edits are ignored while a request runs, so the values it captured stay on screen.
        if (state.value.busy != null) return
        mutable.update { current ->
            var next = current.copy(
                error = null,
                validation = if (current.validation?.field == field) null else current.validation,
            )
            when (field) {
                AuthField.EMAIL -> {
                    // Whitespace is trimmed only for comparison; the raw text is stored.
                    val email = value.trim()
                    // Challenge and reset grant stay while the trimmed email equals the
                    // challenge's email, and confirmation and code while it equals the trimmed
                    // previous email; adding a trailing space keeps them, changing a letter clears
                    // them.
                    next = next.copy(
                        email = value,
                        challenge = if (email == current.challenge?.email) current.challenge else null,
                        resetGrant = if (email == current.challenge?.email) current.resetGrant else null,
                        confirmation = if (value.trim() == current.email.trim()) current.confirmation else "",
                        code = if (value.trim() == current.email.trim()) current.code else "",
                    )
                }
                AuthField.PASSWORD -> next = next.copy(password = value)
                AuthField.CONFIRMATION -> next = next.copy(confirmation = value)
                // NFKC turns full-width digits into ASCII ones, other characters are dropped and
                // at most six digits kept; for example "１２3-45 678" becomes "123456".
                AuthField.CODE -> next = next.copy(
                    code = Normalizer.normalize(value, Normalizer.Form.NFKC).filter { it in '0'..'9' }.take(6),
                )
            }
            next
        }
    }

    fun requestCode() {
        val current = state.value
        // Codes exist only for registration and reset, so sign-in mode returns here.
        if (!requireConsent() || current.mode == EmailMode.SIGN_IN || current.busy != null) return
        // A missing resendAfter counts as the epoch, which lies in the past, so the first request
        // is not held back.
        if ((current.resendAfter ?: Instant.EPOCH).isAfter(Instant.now())) return
        val localError = AuthValidation.email(current.email)
        if (localError != null) {
            mutable.update { it.copy(validation = localError) }
            return
        }
        // The purpose sent follows the mode: REGISTER gives register, RESET gives reset_password.
        val purpose = if (current.mode == EmailMode.REGISTER) "register" else "reset_password"
        // The trimmed email goes into both the request and the stored challenge, which edit later
        // compares against.
        request("code", { api.requestCode(current.email.trim(), purpose) }) { receipt ->
            mutable.update {
                it.copy(
                    challenge = EmailChallenge(current.email.trim(), purpose, receipt),
                    resendAfter = Instant.parse(receipt.resendAfter),
                    status = "验证码已发送，请到邮箱中查看。",
                )
            }
        }
    }

    fun submit() {
        val current = state.value
        if (!requireConsent() || current.busy != null) return
        // AuthValidation.submit returns a failure to show or null to proceed; the last argument
        // tells it whether a reset grant is held.
        AuthValidation.submit(
            current.mode,
            current.email,
            current.password,
            current.confirmation,
            current.code,
            current.challenge,
            current.resetGrant != null,
        )?.let { failure ->
            mutable.update { it.copy(validation = failure) }
            return
        }
        // Document ids are sent sorted, so the consent list does not depend on catalog order;
        // sign-in does not send them.
        val accepted = current.documents.sortedBy { it.id }.map { it.id }
        when (current.mode) {
            // Each branch uses the captured current, so the values sent are those on screen at
            // submit time even if state changes during the call.
            EmailMode.SIGN_IN -> request("submit", { api.login(current.email.trim(), current.password) }) { commit(it, current.session?.id) }
            EmailMode.REGISTER -> request("submit", { api.register(current.challenge!!, current.code, current.password, accepted) }) {
                commit(it, current.session?.id)
            }
            // Reset takes two requests: the first trades challenge and code for a grant and clears
            // the password fields, the second sends the grant with the new password and returns to
            // sign-in mode.
            EmailMode.RESET -> {
                if (current.resetGrant == null) {
                    request("submit", { api.verifyReset(current.challenge!!, current.code) }) { grant ->
                        mutable.update { it.copy(resetGrant = grant, password = "", confirmation = "") }
                    }
                } else {
                    request("submit", { api.completeReset(current.resetGrant, current.password) }) {
                        mutable.update {
                            it.copy(
                                mode = EmailMode.SIGN_IN,
                                resetGrant = null,
                                challenge = null,
                                resendAfter = null,
                                password = "",
                                confirmation = "",
                                code = "",
                                status = "密码已修改，请使用新密码登录。",
                            )
                        }
                    }
                }
            }
        }
    }

    // Binds the GoogleSignIn calls to the activity; startGoogle takes them as functions, so other
    // checks and pickers can be passed in.
    fun google(activity: Activity) = startGoogle(
        checkAvailable = { google.requireAvailable(activity) },
        authorize = { nonce -> google.authorize(activity, nonce) },
    )

    internal fun startGoogle(
        checkAvailable: () -> Unit,
        authorize: suspend (String) -> GoogleCredential,
    ) {
        if (!requireConsent() || state.value.busy != null) return
        // Captured before the request, so the session and document ids sent are those on screen
        // when the user started.
        val captured = state.value
        // All of prepare runs inside request's 60-second limit, and ensureActive after the picker
        // stops a request cancelled meanwhile before the login call is sent.
        request(
            kind = "google",
            prepare = {
                checkAvailable()
                val challenge = api.googleChallenge()
                // A challenge already expired on arrival, or while the user was in the account
                // picker, is refused before the login call.
                challenge.requireUnexpired()
                val credential = authorize(challenge.nonce)
                coroutineContext.ensureActive()
                challenge.requireUnexpired()
                api.googleLogin(
                    challenge,
                    credential.idToken,
                    credential.email,
                    captured.documents.sortedBy { it.id }.map { it.id },
                )
            },
            commitResult = { commit(it, captured.session?.id) },
        )
    }

    private fun SocialChallenge.requireUnexpired() {
        // An expiry equal to now counts as expired; the thrown AuthFailure is caught by request
        // and shown through message.
        if (!Instant.parse(expiresAt).isAfter(Instant.now())) throw AuthFailure(0, "EXPIRED", "本次登录验证已过期，请重新尝试。")
    }

    private suspend fun commit(result: LoginResult, originalId: String?) {
        // A request cancelled before this point writes nothing; once inside NonCancellable, the
        // stored session and the screen are updated together even if cancellation arrives
        // meanwhile.
        coroutineContext.ensureActive()
        withContext(NonCancellable) {
            repository.commit(result, originalId)
            mutable.update {
                it.copy(
                    formVisible = false,
                    password = "",
                    confirmation = "",
                    code = "",
                    challenge = null,
                    resetGrant = null,
                    session = result.session,
                    profile = result.profile,
                    security = result.security,
                )
            }
        }
    }

    private fun <T> request(
        kind: String,
        prepare: suspend () -> T,
        commitResult: suspend (T) -> Unit,
    ) {
        // Only one request runs at a time; a call while one is active is dropped without changing
        // busy.
        if (operation?.isActive == true) return
        // Each call takes the next ticket; for example, a request with ticket 4 whose result
        // arrives after cancelRequest set generation to 5 is discarded.
        val ticket = ++generation
        // The timeout text is picked once, from the mode at start: Google, sign-in or register
        // submits, and everything else such as code requests and reset steps.
        val timeout = if (kind == "google") {
            "Google 登录超时，请检查网络后重试，或使用邮箱登录。"
        } else if (kind == "submit" && state.value.mode != EmailMode.RESET) {
            "登录超时，请检查网络后重试。"
        } else {
            "请求超时，请检查网络后重试。"
        }
        mutable.update {
            it.copy(
                busy = kind,
                error = null,
                status = null,
                validation = null,
            )
        }
        operation = viewModelScope.launch {
            try {
                // Google gets 60 s, as the account picker waits for the user; everything else 30 s.
                val result = withTimeout(if (kind == "google") 60_000L else 30_000L) { prepare() }
                // A newer request or a cancellation has superseded this one.
                if (ticket != generation) return@launch
                commitResult(result)
            } catch (timedOut: TimeoutCancellationException) {
                // Caught before the general CancellationException, so a timeout is shown as an
                // error rather than rethrown.
                if (ticket == generation) mutable.update { it.copy(busy = null, error = timeout) }
            } catch (_: GoogleAuthorizationCancelled) {
                // The user closed the Google account picker.
                if (ticket == generation) mutable.update { it.copy(busy = null, error = AuthFeedbackMessages.GOOGLE_CANCELLED) }
            } catch (cancelled: CancellationException) {
                // Other cancellations, such as from cancelRequest, propagate; the finally block
                // still runs.
                throw cancelled
            } catch (failure: Exception) {
                if (ticket == generation) {
                    val server = failure as? AuthFailure
                    // A transport timeout shows the same per-request text as the local one, and a
                    // Retry-After holds the code button back for that many seconds.
                    mutable.update {
                        // For example, retryAfter 30 sets resendAfter to now plus 30 seconds;
                        // without it the earlier value is kept.
                        it.copy(
                            busy = null,
                            error = if (server?.code == "TIMEOUT") timeout else message(failure),
                            resendAfter = server?.retryAfter?.let { seconds -> Instant.now().plusSeconds(seconds) } ?: it.resendAfter,
                        )
                    }
                    // The legal documents changed or consent was refused: load the current ones.
                    if (server?.code == "LEGAL_VERSION_CHANGED" || server?.code == "CONSENT_REQUIRED") reloadLegal()
                }
            } finally {
                // Also clears busy after success, but only while this request is still current and
                // busy still holds its own kind.
                if (ticket == generation) mutable.update { if (it.busy == kind) it.copy(busy = null) else it }
            }
        }
    }

    private fun cancelRequest() {
        // Bumping generation before cancelling makes any result already past withTimeout fail its
        // ticket check, even if the job does not stop at once.
        ++generation
        operation?.cancel()
        operation = null
        // Cleared here because the cancelled request's finally block sees a stale ticket and skips
        // its own clearing.
        mutable.update { it.copy(busy = null) }
    }

    fun openLegal(summary: LegalSummary) {
        // Cancelling the previous load and checking openDocument on arrival both keep a slow
        // response for one document from filling another.
        documentJob?.cancel()
        mutable.update { it.copy(openDocument = summary, legalContent = null, documentError = null) }
        documentJob = viewModelScope.launch {
            try {
                val document = api.legalContent(summary)
                mutable.update { if (it.openDocument == summary) it.copy(legalContent = document) else it }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutable.update { if (it.openDocument == summary) it.copy(documentError = message(failure)) else it }
            }
        }
    }

    fun closeLegal() {
        documentJob?.cancel()
        mutable.update { it.copy(openDocument = null, legalContent = null, documentError = null) }
    }

    /** Forgets a deleted account and resets the screen when it is the signed-in one. */
    suspend fun forgetDeletedAccount(accountId: String) {
        // Runs first; if it throws, the exception reaches the caller and the screen is unchanged.
        repository.invalidateAccount(accountId)
        val current = state.value.session
        // Only the signed-in account triggers a reset: the request is cancelled, provider sign-out
        // errors are ignored, and state is rebuilt keeping the catalog and its loading flag but
        // not legalError.
        if (current?.accountId == accountId) {
            cancelRequest()
            runCatching { onProviderSignOut() }
            mutable.update {
                AuthUiState(
                    launching = false,
                    documents = it.documents,
                    legalLoading = it.legalLoading,
                    restoring = false,
                )
            }
        }
    }

    fun signOut() {
        // Does nothing without a session or while another request is busy.
        val current = state.value.session ?: return
        if (state.value.busy != null) return
        cancelRequest()
        // busy is set here outside request, so no generation ticket guards this coroutine.
        mutable.update { it.copy(busy = "logout", error = null) }
        viewModelScope.launch {
            try {
                // If invalidation fails, the user stays signed in and sees the error.
                repository.invalidate(current.id)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutable.update { it.copy(busy = null, error = message(failure)) }
                return@launch
            }
            try {
                runCatching { onProviderSignOut() }
                // The screen is reset before repository.signOut runs, keeping the legal catalog,
                // its loading flag and its error; a failure in that last call shows its error on
                // the signed-out screen.
                mutable.update {
                    AuthUiState(
                        launching = false,
                        documents = it.documents,
                        legalLoading = it.legalLoading,
                        legalError = it.legalError,
                        restoring = false,
                    )
                }
                repository.signOut(current)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutable.update { it.copy(busy = null, error = message(failure)) }
            }
        }
    }

    // AuthFailure and SecureStorageFailure show their own message when it is not blank, otherwise
    // a general failure text; any other exception gets a second fixed text, so other exceptions'
    // messages are not shown.
    internal fun message(error: Exception): String =
        if (error is AuthFailure || error is SecureStorageFailure) {
            error.message?.takeIf { it.isNotBlank() } ?: "账号服务请求失败，请稍后重试。"
        } else {
            "账号服务返回了无法识别的内容，请重试。"
        }
}
