/*
 * Pairs a keyed, timestamped question with an optional topic and remote message.
 */
package vip.artpanda.android.support

data class SupportChatEntry(
    val key: String,
    val question: String,
    val time: Long,
    val topic: SupportTopic? = null,
    val remote: SupportMessage? = null,
)
