/*
 * Adapts ProfileViewModel.changeLanguage into a function value taking an AppLanguage.
 */
package vip.artpanda.android.profile

private class ChangeLanguageReference(private val viewModel: ProfileViewModel) : (AppLanguage) -> Unit {
    override fun invoke(value: AppLanguage) = viewModel.changeLanguage(value)
}
