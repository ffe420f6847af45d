/*
 * Runs the restore-on-login check for a token, passing the isCurrent callback through unchanged.
 */
package vip.artpanda.android.projector

internal suspend fun LanConnectionCoordinator.restoreResult(
    token: Long,
    isCurrent: suspend () -> Boolean,
) {
    restoreOnLoginCheck(token, isCurrent)
}
