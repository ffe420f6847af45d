/*
 * Turns the deletion model's dismiss action into a plain callback, forwarding each call.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AccountDeletionViewModel

internal class DismissDeletionReference(
    private val model: AccountDeletionViewModel,
) : () -> Unit {
    override fun invoke() = model.dismiss()
}
