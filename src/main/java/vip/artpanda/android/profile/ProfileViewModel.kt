/*
 * Holds the personal profile screens' state in one StateFlow and drives the loading of the
 * profile, account security and legal documents, the editing of the name, bio and avatar, and
 * saving. Late results are filtered in three ways. current() drops work once the view model is
 * inactive or the stored session has changed. pageGeneration tickets drop page-bound work after
 * navigation. profileRevision drops reload results once a save or language change has started.
 * deactivate and activate pause and resume this work, and onCleared deactivates for good.
 */
package vip.artpanda.android.profile

import android.icu.text.BreakIterator
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import vip.artpanda.android.auth.AccountProfile
import vip.artpanda.android.auth.AccountSecurity
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.AuthFailure
import vip.artpanda.android.auth.LegalLanguage
import vip.artpanda.android.auth.LegalSummary
import vip.artpanda.android.auth.SecureStorageFailure
import vip.artpanda.android.auth.SessionRepository

class ProfileViewModel(
    private val api: AuthApi,
    internal val repository: SessionRepository,
    val session: AccountSession,
    initialProfile: AccountProfile?,
    initialSecurity: AccountSecurity?,
    internal val local: ProfileLocalStore,
    internal val images: ProfileImages,
) : ViewModel() {
    /**
     * Only this class and internal helpers write here, while the UI reads the read-only state
     * view.
     */
    internal val mutable = MutableStateFlow(ProfileUiState(initialProfile, initialSecurity))
    val state: StateFlow<ProfileUiState> = mutable.asStateFlow()
    /**
     * Set to true only by checkExpired, when the stored session is gone or has a different id.
     */
    private val expired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = expired.asStateFlow()
    private var saveJob: Job? = null
    private var imageJob: Job? = null
    private var securityJob: Job? = null
    private var legalJob: Job? = null
    private var avatarJob: Job? = null
    /**
     * Cleared by deactivate and set again by activate; current(), failure and checkExpired all
     * require it.
     */
    private var active = true
    /**
     * Incremented by close, back and openDocument. Page-bound jobs capture it as a ticket and
     * discard their result if it has moved on.
     */
    internal var pageGeneration = 0L
    /**
     * Incremented by save and changeLanguage. For example, a reload captures 3, a save then raises
     * it to 4, and the reload's result and error are ignored so they cannot overwrite the newer
     * edit.
     */
    private var profileRevision = 0L
    /**
     * Serializes saveProfile and setLanguage so their responses are applied in request order.
     */
    internal val profileMutation = Mutex()

    init {
        // The local store is activated before the launch below reads or writes it.
        local.activate(session.id, session.accountId)
        // The initial profile is shown at once, else the stored one, then refreshed from the
        // repository.
        viewModelScope.launch { initProfileCoroutine(initialProfile) }
    }

    /**
     * Reads the repository on each call, so signing out or switching accounts makes every pending
     * result fail this check.
     */
    internal suspend fun current(): Boolean = active && repository.read()?.id == session.id

    fun reloadProfile() {
        // Only one reload runs at a time, and none runs while the view model is inactive.
        if (state.value.loading || !active) return
        mutable.update { it.copy(loading = true, error = null) }
        val revision = profileRevision
        viewModelScope.launch {
            try {
                val profile = repository.profile(session)
                if (revision == profileRevision) applyProfile(profile)
            } catch (error: CancellationException) {
                // A cancelled reload ends quietly.
            } catch (error: Exception) {
                if (revision == profileRevision) failure(error)
            } finally {
                // The flag is cleared even when the result was discarded or the job was cancelled.
                mutable.update { it.copy(loading = false) }
            }
        }
    }

    internal suspend fun applyProfile(profile: AccountProfile) {
        // A profile for a different account than the session's is ignored.
        if (!current() || profile.publicId != session.accountId) return
        // Compared before the update below, because afterwards the state already holds the new
        // URL.
        val changedAvatar = state.value.profile?.avatarUrl != profile.avatarUrl
        mutable.update { it.copy(profile = profile) }
        withContext(Dispatchers.IO) {
            // A failure to persist locally is swallowed, since the UI already shows the profile.
            runCatching { local.saveProfile(session.id, profile) }
        }
        // The avatar is re-resolved when the URL changed, or when nothing has been resolved yet.
        if (changedAvatar || state.value.avatar == null) resolveAvatar(profile.avatarUrl)
    }

    private fun resolveAvatar(rawUrl: String?) {
        // Cancelling the earlier resolution means only the latest URL's result can land. A blank
        // or whitespace-only URL becomes null.
        avatarJob?.cancel()
        // The trimmed URL is fetched and cached; rawUrl is what the profile holds and what late
        // results are checked against.
        val url = rawUrl?.trim()?.takeIf(String::isNotEmpty)
        avatarJob = viewModelScope.launch { resolveAvatar(url, rawUrl) }
    }

    fun open(page: PersonalPage) {
        // close bumps the generation and cancels page jobs, so nothing from a previous page leaks
        // in. The drafts are then seeded from the current profile and avatar.
        close()
        mutable.update {
            it.copy(
                navigation = it.navigation.open(page),
                name = it.profile?.nickname.orEmpty(),
                bio = it.profile?.bio.orEmpty(),
                draftAvatar = it.avatar,
                avatarChanged = false,
                error = null,
            )
        }
        when (page) {
            PersonalPage.ACCOUNT -> reloadSecurity()
            PersonalPage.LEGAL -> reloadLegal()
            else -> Unit
        }
    }

    fun close() {
        // Makes every outstanding page ticket stale before the jobs are cancelled and the page
        // fields are reset.
        pageGeneration += 1
        saveJob?.cancel()
        imageJob?.cancel()
        legalJob?.cancel()
        securityJob?.cancel()
        mutable.update {
            it.copy(
                navigation = PersonalNavigation(),
                name = "",
                bio = "",
                draftAvatar = null,
                avatarChanged = false,
                imageLoading = false,
                saving = false,
                error = null,
                document = null,
            )
        }
    }

    fun back() {
        // At the root page, going back is the same as closing. Otherwise only the legal job is
        // cancelled, but the generation bump still invalidates tickets held by image picks.
        if (!state.value.navigation.canGoBack) return close()
        pageGeneration += 1
        legalJob?.cancel()
        mutable.update {
            it.copy(
                navigation = it.navigation.back(),
                document = null,
                legalLoading = false,
                legalError = null,
            )
        }
    }

    fun editName(value: String) {
        // Edits are ignored while a save is in flight, so the saved snapshot matches what is
        // shown.
        if (!state.value.saving) mutable.update { it.copy(name = value.bounded(16), error = null) }
    }

    fun editBio(value: String) {
        if (!state.value.saving) mutable.update { it.copy(bio = value.bounded(40), error = null) }
    }

    /**
     * Truncates to at most limit UTF-16 units without splitting a grapheme. For example, if units
     * 15 and 16 form one emoji and limit is 16, preceding(16) returns 15 and 15 units are kept.
     * coerceAtLeast(0) covers BreakIterator.DONE, which is -1.
     */
    private fun String.bounded(limit: Int): String {
        if (length <= limit) return this
        val boundaries = BreakIterator.getCharacterInstance().apply { setText(this@bounded) }
        val safeLimit = if (boundaries.isBoundary(limit)) limit else boundaries.preceding(limit)
        return substring(0, safeLimit.coerceAtLeast(0))
    }

    fun selectImage(uri: Uri, expectedPageGeneration: Long) {
        // The picker result must belong to the same page visit that opened the picker, which is
        // checked via pickerTicket.
        if (pageGeneration != expectedPageGeneration ||
            state.value.navigation.current != PersonalPage.EDIT ||
            state.value.saving
        ) return
        val ticket = pageGeneration
        imageJob?.cancel()
        mutable.update { it.copy(imageLoading = true, error = null) }
        imageJob = viewModelScope.launch {
            try {
                val bitmap = images.selected(uri)
                // The ticket is checked first, because after navigation close has already reset
                // the image fields.
                if (ticket != pageGeneration) return@launch
                if (!current()) return@launch
                mutable.update { it.copy(draftAvatar = bitmap, avatarChanged = true) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled, unlike
                // reloadProfile, which swallows it.
                throw error
            } catch (error: Exception) {
                if (ticket == pageGeneration) {
                    mutable.update { it.copy(error = "无法读取所选图片，请选择其他图片。") }
                }
            } finally {
                // On a stale ticket, close has already cleared the flag, and clearing it here
                // could clobber a newer page's loading state.
                if (ticket == pageGeneration) mutable.update { it.copy(imageLoading = false) }
            }
        }
    }

    fun pickerTicket(): Long = pageGeneration

    fun save() {
        // The snapshot taken here is the one validated and handed to runSave, so later edits do
        // not affect this save.
        val snapshot = state.value
        if (snapshot.saving ||
            snapshot.imageLoading ||
            snapshot.navigation.current != PersonalPage.EDIT
        ) return
        val error = ProfileValidation.error(snapshot.name, snapshot.bio)
        // A validation error is shown and nothing is launched.
        if (error != null) return mutable.update { it.copy(error = error) }
        val ticket = pageGeneration
        // Raising the revision makes any reload already in flight drop its result.
        profileRevision += 1
        mutable.update { it.copy(saving = true, error = null) }
        saveJob = viewModelScope.launch { runSave(snapshot, ticket) }
    }

    fun changeLanguage(language: AppLanguage) {
        val profile = state.value.profile ?: return
        // Nothing happens if another preference change is pending or the language is already
        // selected.
        if (state.value.preferenceBusy || profile.language == language.wire) return
        profileRevision += 1
        mutable.update { it.copy(preferenceBusy = true, error = null) }
        viewModelScope.launch {
            try {
                profileMutation.withLock {
                    if (current()) {
                        repository.setLanguage(session, language.wire)
                        // Checked again because the session may have ended during the network
                        // call.
                        if (current()) {
                            applyProfile(
                                (state.value.profile ?: profile).copy(language = language.wire)
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure(error)
            } finally {
                mutable.update { it.copy(preferenceBusy = false) }
            }
        }
    }

    fun reloadSecurity() {
        securityJob?.cancel()
        mutable.update { it.copy(securityLoading = true, securityError = null) }
        securityJob = viewModelScope.launch {
            try {
                val security = repository.security(session)
                if (current()) mutable.update { it.copy(security = security) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors are shown only while active, and a failure may mean the session has
                // expired.
                if (active) {
                    mutable.update { it.copy(securityError = error.message()) }
                    checkExpired()
                }
            } finally {
                // Only the newest security job, or one with no active successor, clears the flag,
                // so a cancelled job does not hide a replacement reload's spinner.
                if (securityJob == coroutineContext[Job] || securityJob?.isActive != true) {
                    mutable.update { it.copy(securityLoading = false) }
                }
            }
        }
    }

    fun reloadLegal() {
        legalJob?.cancel()
        mutable.update { it.copy(legalLoading = true, legalError = null) }
        legalJob = viewModelScope.launch {
            try {
                // The catalog language follows the profile's language preference, which may be
                // null.
                val documents = api.legalCatalog(
                    LegalLanguage.forPreference(state.value.profile?.language)
                )
                if (current()) mutable.update { it.copy(documents = documents) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(legalError = error.message()) }
            } finally {
                // Uses the same latest-job rule as reloadSecurity.
                if (legalJob == coroutineContext[Job] || legalJob?.isActive != true) {
                    mutable.update { it.copy(legalLoading = false) }
                }
            }
        }
    }

    fun openDocument(summary: LegalSummary) {
        // Only the "user_agreement" type opens the terms page. Every other type opens the privacy
        // page.
        val page = if (summary.documentType == "user_agreement") {
            PersonalPage.TERMS
        } else {
            PersonalPage.PRIVACY
        }
        // Bumped before taking the ticket, so any earlier document load is dropped.
        pageGeneration += 1
        val ticket = pageGeneration
        legalJob?.cancel()
        mutable.update {
            it.copy(
                navigation = it.navigation.push(page),
                legalLoading = true,
                document = null,
                legalError = null,
            )
        }
        legalJob = viewModelScope.launch {
            try {
                val content = api.legalContent(summary)
                if (ticket != pageGeneration) return@launch
                if (current()) mutable.update { it.copy(document = content) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == pageGeneration) mutable.update { it.copy(legalError = error.message()) }
            } finally {
                if (ticket == pageGeneration) mutable.update { it.copy(legalLoading = false) }
            }
        }
    }

    /**
     * Shows the mapped message, then checks whether the error came from a lost session.
     */
    internal suspend fun failure(error: Exception) {
        if (!active) return
        mutable.update { it.copy(error = error.message() ) }
        checkExpired()
    }

    private suspend fun checkExpired() {
        try {
            if (active && repository.read()?.id != session.id) expired.value = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: SecureStorageFailure) {
            // An unreadable store does not count as an expired session.
            Unit
        }
    }

    /**
     * Only AuthFailure and SecureStorageFailure expose their own message, and a null message
     * becomes empty. Any other exception gets the fixed generic text.
     */
    private fun Exception.message(): String = when (this) {
        is AuthFailure, is SecureStorageFailure -> message.orEmpty()
        else -> "账号服务返回了无法识别的内容，请重试。"
    }

    fun deactivate(preserveNavigation: Boolean = false) {
        active = false
        // With preserveNavigation set, the open pages and drafts stay in place, but the avatar job
        // is cancelled and both bitmaps are released either way.
        if (!preserveNavigation) close()
        avatarJob?.cancel()
        local.deactivate(session.id)
        mutable.update { it.copy(avatar = null, draftAvatar = null) }
    }

    fun activate() {
        // Repeated calls do nothing. Otherwise the store is reactivated, the avatar is re-resolved
        // from the held profile, and a profile reload is started.
        if (active) return
        active = true
        local.activate(session.id, session.accountId)
        state.value.profile?.let { resolveAvatar(it.avatarUrl) }
        reloadProfile()
    }

    /**
     * Clearing the view model closes all pages and releases the local store for this session.
     */
    override fun onCleared() = deactivate()
}
