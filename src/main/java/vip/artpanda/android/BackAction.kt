/*
 * Wraps AuthViewModel.back as a no-argument function that can be passed as a value.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel

internal class BackAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.back()
    }
}
