/*
 * Saves avatar bytes for the session, turning any thrown exception into a failed Result.
 */
package vip.artpanda.android.profile

internal fun ProfileViewModel.saveAvatarBytes(
    url: String,
    bytes: ByteArray,
): Result<Unit> = runCatching {
    local.saveAvatar(session.id, url, bytes)
}
