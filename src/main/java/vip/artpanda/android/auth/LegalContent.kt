/*
 * Pairs one legal document's summary with its body text, serializable through
 * kotlinx.serialization.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.Serializable

@Serializable
data class LegalContent(
    val document: LegalSummary,
    val body: String,
)
