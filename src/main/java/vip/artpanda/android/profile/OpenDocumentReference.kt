/*
 * Adapts ProfileViewModel.openDocument into a function value taking the LegalSummary to open.
 */
package vip.artpanda.android.profile

import vip.artpanda.android.auth.LegalSummary

private class OpenDocumentReference(private val viewModel: ProfileViewModel) : (LegalSummary) -> Unit {
    override fun invoke(value: LegalSummary) = viewModel.openDocument(value)
}
