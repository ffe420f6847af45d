/*
 * Passes a chosen LegalSummary to AuthViewModel.openLegal through a one-argument function value
 * bound to one fixed view model.
 */
package vip.artpanda.android

import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.auth.LegalSummary

internal class OpenLegalAction(
    private val viewModel: AuthViewModel,
) : (LegalSummary) -> Unit {
    override fun invoke(document: LegalSummary) {
        viewModel.openLegal(document)
    }
}
