/*
 * Passes a chosen EmailMode to AuthViewModel.selectMode through a one-argument function value
 * bound to one view model.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.auth.EmailMode

internal class SelectModeAction(
    private val viewModel: AuthViewModel,
) : (EmailMode) -> Unit {
    override fun invoke(mode: EmailMode) {
        viewModel.selectMode(mode)
    }
}
