/*
 * Adapts ProfileViewModel.reloadSecurity into a no-argument function value.
 */
package vip.artpanda.android.profile

private class ReloadSecurityReference(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() = viewModel.reloadSecurity()
}
