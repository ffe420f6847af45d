/*
 * Wraps AuthViewModel.submit as a no-argument function that can be passed as a value.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel

internal class SubmitAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
