package vip.artpanda.android.profile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Shows the cached avatar copy right away, then fetches the avatar from [url] unless the cached
 * copy is for the same [url] and already on screen. Results are dropped when this resolve is no
 * longer current or the profile's avatar URL no longer matches [rawUrl].
 */
internal suspend fun ProfileViewModel.resolveAvatar(url: String?, rawUrl: String?) {
    withContext(Dispatchers.IO) { saveAvatarSelection(url) }
    // With no URL, the shown avatar is cleared rather than left from a previous profile.
    if (url == null) {
        mutable.update {
            it.copy(avatar = null)
        }
        return
    }
    val cached = withContext(Dispatchers.IO) { loadCachedAvatar() }
    if (cached != null) {
        try {
            val bitmap = images.decode(cached.bytes)
            if (current() && state.value.profile?.avatarUrl == rawUrl) {
                mutable.update { it.copy(avatar = bitmap) }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of being swallowed by the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            // Corrupt copy: fall through to the network fetch below.
        }
        // Cached copy for this URL is already on screen: no network fetch.
        if (cached.url == url && state.value.avatar != null) return
    }
    try {
        val bytes = images.remote(url)
        val bitmap = images.decode(bytes)
        // The download suspends, so the resolve or the profile's URL may have changed meanwhile;
        // checking before applying keeps a stale avatar from overwriting a newer one.
        if (!current() || state.value.profile?.avatarUrl != rawUrl) return
        // Hand the downloaded bytes over off the main thread.
        withContext(Dispatchers.IO) { saveAvatarBytes(url, bytes) }
        mutable.update { it.copy(avatar = bitmap) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}
