/*
 * Serializable outgoing support message whose id is written as client_request_id.
 */
package vip.artpanda.android.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportSubmission(
    @SerialName("client_request_id") val requestId: String,
    val text: String,
) {
    fun validate(): SupportSubmission {
        // Throws IllegalArgumentException unless the id passes validId and the text is non-blank,
        // already trimmed and at most 2000 characters.
        require(SupportProtocol.validId(requestId) && text.isNotBlank() && text == text.trim() && text.length <= 2000)
        return this
    }
}
