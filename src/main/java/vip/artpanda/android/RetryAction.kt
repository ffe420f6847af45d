/*
 * Wraps AppSessionViewModel.retry as a no-argument function bound to one fixed view model.
 */
package vip.artpanda.android

import vip.artpanda.android.app.AppSessionViewModel

internal class RetryAction(
    private val viewModel: AppSessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
