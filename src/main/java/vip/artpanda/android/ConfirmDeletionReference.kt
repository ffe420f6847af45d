/*
 * Wraps the deletion model's confirm action as a no-argument callback for callers.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AccountDeletionViewModel

internal class ConfirmDeletionReference(
    private val model: AccountDeletionViewModel,
) : () -> Unit {
    override fun invoke() = model.confirm()
}
