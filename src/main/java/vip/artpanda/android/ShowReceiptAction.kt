/*
 * Wraps AccountDeletionViewModel.showReceipt as a no-argument function bound to one fixed view
 * model.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AccountDeletionViewModel

internal class ShowReceiptAction(
    private val viewModel: AccountDeletionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showReceipt()
    }
}
