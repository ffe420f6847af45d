/*
 * Adapts ProfileViewModel.reloadLegal into a no-argument function value.
 */
package vip.artpanda.android.profile

private class ReloadLegalReference(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.reloadLegal()
}
