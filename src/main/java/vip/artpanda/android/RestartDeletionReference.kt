/*
 * Forwards each invocation to the deletion model's restart, giving callers a plain callback.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AccountDeletionViewModel

internal class RestartDeletionReference(
    private val model: AccountDeletionViewModel,
) : () -> Unit {
    override fun invoke() = model.restart()
}
