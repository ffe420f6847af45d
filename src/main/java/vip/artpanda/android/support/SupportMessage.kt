/*
 * Holds one serializable support chat message, with sent_at mapped to sentAt; validate() throws on
 * bad input and returns the same instance so calls can chain.
 */
package vip.artpanda.android.support

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val id: String,
    val sender: String,
    val text: String,
    @SerialName("sent_at")
    val sentAt: String,
    val type: SupportMessageType = SupportMessageType.TEXT,
    val image: SupportImage? = null
) {
    val key: String
        get() = "$sender:$id"

    val fromStaff: Boolean
        get() = sender == "staff"

    fun validate(): SupportMessage {
        // Blank text fails; staff may send up to 4000 characters, users up to 2000.
        require(SupportProtocol.validId(id) && sender in setOf("user", "staff") && text.isNotBlank() && text.length <= if (fromStaff) 4000 else 2000)
        // Throws if sentAt is not an ISO instant.
        Instant.parse(sentAt)
        require((type == SupportMessageType.IMAGE) == (image != null))
        image?.let { value ->
            require(value.id == id)
            value.validate()
        }
        return this
    }
}
