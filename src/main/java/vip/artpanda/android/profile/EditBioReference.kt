/*
 * Adapts ProfileViewModel.editBio into a function value taking the new bio text.
 */
package vip.artpanda.android.profile

private class EditBioReference(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.editBio(value)
}
