/*
 * Forwards each edit, an AuthField and its new text, to AuthViewModel.edit through a two-argument
 * function value.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthField
import vip.artpanda.android.auth.AuthViewModel

internal class EditFieldAction(
    private val viewModel: AuthViewModel,
) : (AuthField, String) -> Unit {
    override fun invoke(field: AuthField, value: String) {
        viewModel.edit(field, value)
    }
}
