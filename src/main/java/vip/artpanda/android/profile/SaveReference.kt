/*
 * Adapts ProfileViewModel.save into a no-argument function value for callers.
 */
package vip.artpanda.android.profile

private class SaveReference(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.save()
}
