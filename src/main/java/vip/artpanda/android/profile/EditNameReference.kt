/*
 * Adapts ProfileViewModel.editName into a function value taking the new name text.
 */
package vip.artpanda.android.profile

private class EditNameReference(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.editName(value)
}
