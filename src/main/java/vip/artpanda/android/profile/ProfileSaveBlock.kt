/*
 * Saves a profile snapshot: a changed avatar is first passed through images.jpeg, then saving
 * happens under profileMutation and the result is applied only while the ticket matches
 * pageGeneration and current() holds.
 */
package vip.artpanda.android.profile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun ProfileViewModel.runSave(snapshot: ProfileUiState, ticket: Long) {
    try {
        val avatar = snapshot.draftAvatar
            ?.takeIf { snapshot.avatarChanged }
            ?.let { value -> images.jpeg(value) }
        profileMutation.withLock {
            // A changed pageGeneration means the page was reloaded; its state must not be touched.
            if (ticket != pageGeneration || !current()) return@withLock
            val profile = repository.saveProfile(session, snapshot.name.trim(), snapshot.bio.trim(), avatar)
            // Checked again after the save, since the earlier check does not cover the time the
            // save takes.
            if (ticket != pageGeneration || !current()) return@withLock
            applyProfile(profile)
            close()
        }
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation is not reported as a save failure.
        throw exception
    } catch (exception: Exception) {
        if (ticket == pageGeneration) failure(exception)
    } finally {
        if (ticket == pageGeneration) mutable.update { it.copy(saving = false) }
    }
}
