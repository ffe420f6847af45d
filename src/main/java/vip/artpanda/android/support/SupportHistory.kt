/*
 * Holds one decoded page of support messages. validate throws IllegalArgumentException on a
 * negative revision, more than 40 messages or duplicate keys, then checks each message and returns
 * itself.
 */
package vip.artpanda.android.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportHistory(
    val messages: List<SupportMessage>,
    @SerialName("next_before") val nextBefore: String?,
    @SerialName("history_revision") val historyRevision: Long = 0,
) {
    fun validate(requested: String?): SupportHistory {
        require(historyRevision >= 0)
        require(messages.size <= 40)
        val keys = messages.map(SupportMessage::key)
        require(keys.distinct().size == messages.size)
        // A next cursor must be well formed, must differ from the requested cursor and must come
        // with messages.
        nextBefore?.let { cursor ->
            require(SupportProtocol.validCursor(cursor) && cursor != requested && messages.isNotEmpty())
        }
        messages.forEach(SupportMessage::validate)
        return this
    }
}
