package vip.artpanda.android.auth

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

data class AuthUiState(
    val busy: Boolean = false,
    val message: String? = null,
    val legalLoading: Boolean = true,
    val legalError: String? = null,
    val legalAvailable: Boolean = false,
    val documents: List<LegalSummary> = emptyList(),
    val mode: AuthMode = AuthMode.Login,
    val email: String = "",
    val password: String = "",
    val confirmation: String = "",
    val checked: Set<String> = emptySet(),
    val returningToLogin: Boolean = false,
    val resetPending: ResetPendingState? = null,
    val resetToken: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val resendAfter: Instant? = null,
)

class AuthViewModel(
    private val api: AuthApi,
    private val googleService: GoogleAuthService,
    private val recoveryState: PasswordRecoveryState,
) : ViewModel() {
    private val mutable = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = mutable

    // Each request takes a ticket; results arriving for an older ticket are discarded.
    private var generation = 0L

    fun reloadLegal() {
        // A new ticket would orphan a running request, so loading is skipped while busy or while a
        // reset is pending.
        if (state.value.busy || state.value.resetPending != null) return
        val token = ++generation
        mutable.update { it.copy(legalLoading = true, legalError = null, legalAvailable = false) }
        runRequest("legal", token, onResult = {
            val documents = it as List<LegalSummary>
            mutable.update { it.copy(documents = documents, legalLoading = false, legalAvailable = true, checked = if (it.mode == AuthMode.Register) it.checked else emptySet()) }
        }, prepare = { api.currentPublicLegal() }, timeoutMessage = "协议加载超时，请稍后重新加载。")
    }

    /**
     * Ignored while busy or during a reset. Leaving Register clears the checked consents.
     */
    fun setMode(mode: AuthMode) = mutable.update { if (it.busy || it.resetPending != null) it else it.copy(mode = mode, message = null, confirmation = "", checked = if (mode == AuthMode.Register) it.checked else emptySet()) }
    fun setEmail(value: String) = mutable.update { if (it.busy) it else it.copy(email = sanitize(value), message = null) }
    fun setPassword(value: String) = mutable.update { if (it.busy) it else it.copy(password = value, message = null) }
    fun setConfirmation(value: String) = mutable.update { if (it.busy) it else it.copy(confirmation = sanitize(value), message = null) }
    fun setChecked(id: String, checked: Boolean) = mutable.update { if (it.busy) it else it.copy(checked = if (checked) it.checked + id else it.checked - id, message = null) }
    fun setResetToken(value: String) = mutable.update { if (it.busy) it else it.copy(resetToken = sanitize(value), message = null) }
    fun setResetPassword(value: String) = mutable.update { if (it.busy) it else it.copy(newPassword = value, message = null) }
    fun setResetConfirmation(value: String) = mutable.update { if (it.busy) it else it.copy(confirmPassword = value, message = null) }

    fun cancelReset() {
        mutable.update { it.copy(busy = false, resetPending = null, resetToken = "", newPassword = "", confirmPassword = "", resendAfter = null, returningToLogin = true, mode = AuthMode.Login, password = "", confirmation = "", message = null) }
        // The bump comes after the reset, so any request still in flight has its result, error and
        // busy reset ignored.
        generation++
    }

    fun completeReturnToLogin() {
        mutable.update { it.copy(returningToLogin = false) }
    }

    suspend fun login(): LoginResult {
        val snapshot = state.value
        // The snapshot is taken before suspending, so edits to checked during the attempt do not
        // affect it. Exactly two loaded documents are required.
        return startGoogleLogin({ if (snapshot.documents.size != 2) error("协议未加载完成，无法开始登录。") }, { nonce -> googleService.authorize(nonce, snapshot.checked) }, snapshot)
    }

    suspend fun loginWithGoogle(activityContext: Context, checked: Set<String>, acceptedVersions: Set<String>): LoginResult {
        api.ensureFreshLegal(acceptedVersions)
        val snapshot = state.value
        // After the refresh, the loaded document ids must equal acceptedVersions exactly. An empty
        // list or any difference aborts.
        if (snapshot.documents.isEmpty() || snapshot.documents.map(LegalSummary::id).toSet() != acceptedVersions) error("协议版本已变化，请重新核对。")
        return startGoogleLogin({ Unit }, { nonce -> googleService.authorize(activityContext, nonce, checked) }, snapshot)
    }

    fun startRegister() {
        // Email and password are captured now because prepare runs later inside the coroutine.
        val credentials = state.value.run { email to password }
        runRequest("register", ++generation, onResult = { mutable.update { s -> s.copy(resetPending = it as ResetPendingState, mode = AuthMode.ResetPassword, password = "", confirmation = "") } }, prepare = {
            val snapshot = state.value
            if (snapshot.documents.size != 2) error("协议未加载完成，无法注册。")
            api.startRegister(credentials.first, credentials.second, snapshot.documents.filter { it.id in snapshot.checked }.map { PolicyAcceptance(it.id) })
        }, timeoutMessage = "请求超时，请稍后再试。若邮件可能已发出，请先选择“已收到重置码”或等待确认。")
    }

    fun startReset() {
        val email = state.value.email
        runRequest("reset", ++generation, onResult = { mutable.update { s -> s.copy(resetPending = it as ResetPendingState, mode = AuthMode.ResetPassword, password = "", confirmation = "") } }, prepare = { api.startReset(email) }, timeoutMessage = "请求可能已发出，请稍后再试；若邮件已发送，请输入重置码。")
    }

    fun resendReset() {
        val requestId = state.value.resetPending?.requestId ?: return
        // With no cooldown the bound is 0, so resend is allowed at once.
        if ((state.value.resendAfter?.toEpochMilli() ?: 0) > System.currentTimeMillis()) return
        runRequest("resend", ++generation, onResult = { mutable.update { s -> s.copy(resetPending = it as ResetPendingState) } }, prepare = { api.resendReset(requestId) }, timeoutMessage = "重发可能已受理，请稍后再试。")
    }

    fun completeReset() {
        val pending = state.value.resetPending ?: return
        val (token, newPassword) = state.value.run { resetToken to newPassword }
        runRequest("complete", ++generation, onResult = {
            mutable.update { s -> s.copy(returningToLogin = true, mode = AuthMode.Login, password = "", confirmation = "", resetToken = "", newPassword = "", confirmPassword = "", resetPending = null, resendAfter = null) }
        }, prepare = { api.completeReset(pending.requestId, token, newPassword) }, timeoutMessage = "提交超时，请检查网络后重试。")
    }

    private suspend fun startGoogleLogin(prerequisite: () -> Unit, authorize: suspend (String) -> GoogleCredential, snapshot: AuthUiState): LoginResult {
        prerequisite()
        val challenge = api.googleChallenge()
        // A challenge already expired on arrival fails before the account picker opens.
        if (!Instant.parse(challenge.expiresAt).isAfter(Instant.now())) throw AuthFailure(0, "EXPIRED", "本次登录验证已过期，请重新尝试。")
        val credential = authorize(challenge.nonce)
        // If the caller was cancelled during authorize, stop before the login call.
        currentCoroutineContext().ensureActive()
        // The challenge may have expired while the user was in the Google account picker.
        if (!Instant.parse(challenge.expiresAt).isAfter(Instant.now())) throw AuthFailure(0, "EXPIRED", "本次登录验证已过期，请重新尝试。")
        // Ids are sent ordered by documentType, not in the order the server listed them.
        return api.googleLogin(challenge, credential.idToken, credential.email, snapshot.documents.sortedBy { it.documentType }.map { it.id })
    }

    private fun runRequest(kind: String, ticket: Long, onResult: suspend (Any) -> Unit, prepare: suspend () -> Any, timeoutMessage: String) {
        mutable.update { it.copy(busy = true, message = null) }
        viewModelScope.launch(Dispatchers.Main.immediate) {
            try {
                val timeoutMs = if (kind == "google") 60_000L else 30_000L
                val result = withTimeout(timeoutMs) { prepare() }
                // Rethrows if the scope was cancelled while prepare ran, so nothing is written to
                // state after the ViewModel is cleared.
                currentCoroutineContext().ensureActive()
                // A newer request or cancelReset has moved generation on, so this result is
                // dropped rather than written over newer state.
                if (ticket != generation) return@launch
                onResult(result)
            } catch (timeout: TimeoutCancellationException) {
                currentCoroutineContext().ensureActive()
                if (ticket == generation) mutable.update { it.copy(message = timeoutMessage) }
            } catch (_: GoogleAuthorizationCancelled) {
                currentCoroutineContext().ensureActive()
                if (ticket == generation) mutable.update { it.copy(message = "Google 登录已取消，你可以重试或使用邮箱登录。") }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                if (ticket == generation) {
                    val failure = error as? AuthFailure
                    // A server-side TIMEOUT shows the same per-request text as a local withTimeout
                    // expiry.
                    val displayMessage = if (failure?.code == "TIMEOUT") timeoutMessage else message(error)
                    mutable.update {
                        it.copy(
                            message = displayMessage,
                            resendAfter = failure?.retryAfter?.let { seconds -> Instant.now().plusSeconds(seconds) } ?: it.resendAfter,
                        )
                    }
                    if (failure?.code in setOf("LEGAL_VERSION_CHANGED", "CONSENT_REQUIRED")) { mutable.update { it.copy(legalAvailable = false) }; reloadLegal() }
                    // An invalid code clears the code and both new-password fields, so they cannot
                    // be resubmitted unchanged.
                    if (failure?.code == "RESET_TOKEN_INVALID") mutable.update { it.copy(resetToken = "", newPassword = "", confirmPassword = "") }
                }
            } finally {
                // Only the current ticket clears busy, so a stale request finishing late cannot
                // unlock the form while a newer one is still running. cancelReset clears busy
                // itself.
                if (ticket == generation) mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun consumeReset(): PasswordRecoveryState? = recoveryState.takeIf { it.consumeNewIntent() }

    companion object {
        // Drops bidi overrides/isolates, zero-width characters and the BOM from user input.
        fun sanitize(value: String): String = buildString(value.length) {
            // Output is never longer than input. For example, "a", U+200B, "b" becomes "ab".
            value.forEach { character ->
                when (character) {
                    in Char(0x202A).rangeTo(Char(0x202E)) +
                        Char(0x2066).rangeTo(Char(0x2069)) +
                        Char(0x200B).rangeTo(Char(0x200F)) +
                        Char(0x2060) +
                        Char(0xFEFF) -> Unit
                    else -> append(character)
                }
            }
        }
    }
}

class AuthViewModelFactory(
    private val context: Context,
    private val activityResolver: () -> Activity?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only AuthViewModel or one of its supertypes can be created here.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java).not()) {
            throw IllegalArgumentException("Unknown authentication view model: ${modelClass.name}")
        }
        val session = SessionStore(context)
        return AuthViewModel(AuthApi(ArtpandaApi(), session), GoogleAuthService(activityResolver), PasswordRecoveryState.getInstance(context)) as T
    }
}
