/*
 * Keeps one account runtime open for whichever session the auth state reports, and exposes that
 * runtime's lifecycle state to the UI. Each session change becomes a ProjectOwner that goes to
 * AccountRuntimeHost, which opens runtimes with AccountAppRuntime.open in the view model scope.
 * Deleting a local account releases the runtime first. It then forgets the account in auth and
 * profile storage, and waits on awaitClosed before clearing the account's no-backup files.
 */
package vip.artpanda.android.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.auth.AccountDeletionFiles
import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.works.ProjectOwner

internal class AppSessionViewModel(
    private val services: ArtpandaApplication,
    private val auth: AuthViewModel,
) : ViewModel() {
    private val host = AccountRuntimeHost(viewModelScope) { owner ->
        AccountAppRuntime.open(
            viewModelScope,
            services,
            auth,
            owner,
        )
    }

    val state: StateFlow<AccountRuntimeState<AccountAppRuntime>> = host.state

    init {
        // Follow the signed-in session and switch the runtime to its owner.
        viewModelScope.launch {
            // A missing session maps to a null owner, and distinctUntilChanged stops repeats of
            // the same id and accountId pair from reaching host.update.
            auth.state
                .map { it.session?.let { session -> ProjectOwner(session.id, session.accountId) } }
                .distinctUntilChanged()
                .collect(host::update)
        }
    }

    fun retry() = host.retry()

    fun restartAfterFirmwareUpgrade(runtime: AccountAppRuntime) {
        host.restart(runtime) { runtime.awaitClosed() }
    }

    suspend fun deleteLocalAccount(accountId: String) {
        // This is null when no runtime holds the account, so the later close wait is skipped.
        val runtime = host.releaseAccount(accountId)
        auth.forgetDeletedAccount(accountId)
        runtime?.awaitClosed()
        services.profileLocal.forgetAccount(accountId)
        withContext(Dispatchers.IO) {
            AccountDeletionFiles.clear(services.noBackupFilesDir, accountId)
        }
    }

    override fun onCleared() {
        host.close()
    }
}
