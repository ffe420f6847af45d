/*
 * Exposes the deletion model's query action as a no-argument function, forwarding every
 * invocation.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AccountDeletionViewModel

internal class QueryDeletionReference(
    private val model: AccountDeletionViewModel,
) : () -> Unit {
    override fun invoke() = model.query()
}
