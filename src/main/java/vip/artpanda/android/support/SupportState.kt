/*
 * Holds immutable state for a support chat screen: the draft, loading and sending flags, fetched
 * messages, local help entries, the paging cursor, errors, cooldown and an optional image
 * attachment. Derived properties decide whether attaching, picking or sending is allowed, and
 * merge help entries with messages into one sorted timeline.
 */
package vip.artpanda.android.support

import java.time.Instant

data class SupportState(
    val draft: String = "",
    val ready: Boolean = false,
    val sending: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val messages: List<SupportMessage> = emptyList(),
    val help: List<SupportChatEntry> = emptyList(),
    val historyLoaded: Boolean = false,
    val nextBefore: String? = null,
    val loadError: SupportError? = null,
    val sendError: SupportError? = null,
    val rateLimited: Boolean = false,
    val cooldownSeconds: Long = 0,
    val unreadReplies: Set<String> = emptySet(),
    val historyRevision: Long = 0,
    val attachment: SupportImageDraft? = null,
    val preparingImage: Boolean = false,
    val imageLimitReached: Boolean = false,
) {
    val hasMore: Boolean
        get() = nextBefore != null

    val canAttach: Boolean
        get() = ready && !sending && !preparingImage

    val canPickImage: Boolean
        get() = canAttach && !imageLimitReached

    /**
     * Without an attachment a non-blank draft is required; with one, an empty draft is allowed but
     * the image limit must not be reached.
     */
    val canSend: Boolean
        get() = canAttach && !rateLimited && if (attachment == null) draft.isNotBlank() else !imageLimitReached

    val timeline: List<SupportChatEntry>
        get() = (help + messages.map {
            SupportChatEntry(it.key, it.text, Instant.parse(it.sentAt).toEpochMilli(), remote = it)
        }).sortedWith(
            compareBy<SupportChatEntry> { it.remote?.let { remote -> Instant.parse(remote.sentAt) } ?: Instant.ofEpochMilli(it.time) }
                .thenBy { it.remote?.id ?: it.key }
                .thenBy { it.remote?.fromStaff ?: false },
        )
}
