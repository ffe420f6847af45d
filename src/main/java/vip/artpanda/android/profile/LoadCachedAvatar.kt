/*
 * Returns the avatar cached locally for the current session's id, or null.
 */
package vip.artpanda.android.profile

internal suspend fun ProfileViewModel.loadCachedAvatar(): CachedAvatar? =
    local.cachedAvatar(session.id)
