/*
 * Wraps AuthViewModel.signOut as a no-argument function that can be passed as a value.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel

internal class SignOutAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
