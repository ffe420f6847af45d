/*
 * Passes the chosen avatar url, which may be null, to local storage under the session id.
 */
package vip.artpanda.android.profile

internal suspend fun ProfileViewModel.saveAvatarSelection(
    url: String?,
) {
    local.selectAvatar(session.id, url)
}
