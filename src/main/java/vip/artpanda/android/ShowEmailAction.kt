/*
 * Wraps AuthViewModel.showEmail as a no-argument function bound to one fixed view model.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel

internal class ShowEmailAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showEmail()
    }
}
