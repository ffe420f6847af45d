/*
 * Holds a list of legal document summaries as a kotlinx.serialization data class.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.Serializable

@Serializable
data class LegalCatalog(val documents: List<LegalSummary>)
