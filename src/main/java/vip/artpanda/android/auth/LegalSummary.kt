package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields have no defaults, so decoding fails on any missing key; effectiveAt stays an unparsed
 * string.
 */
@Serializable
data class LegalSummary(
    val id: String,
    @SerialName("document_type")
    val documentType: String,
    val version: String,
    val locale: String,
    @SerialName("effective_at")
    val effectiveAt: String,
    @SerialName("content_sha256")
    val contentSha256: String,
) {
    // Any document type other than the user agreement is shown as the privacy policy.
    val title: String
        get() = if (documentType == "user_agreement") "用户协议" else "隐私政策"
}
