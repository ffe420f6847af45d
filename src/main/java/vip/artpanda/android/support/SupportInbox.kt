package vip.artpanda.android.support

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

interface SupportInboxPersistence {
    suspend fun read(): SupportInboxSnapshot
    suspend fun write(snapshot: SupportInboxSnapshot)
}

/** Staff replies seen and those read (message key -> sent_at), for one history revision. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SupportInboxSnapshot(
    @EncodeDefault val schema: Int = 1,
    val revision: Long = 0,
    val replies: Map<String, String> = emptyMap(),
    val read: Map<String, String> = emptyMap(),
) {
    val unread: Set<String> get() = replies.keys - read.keys

    fun validate(): SupportInboxSnapshot {
        require(schema == 1 && revision >= 0)
        (replies + read).forEach { (key, sentAt) ->
            require(key.startsWith("staff:") && SupportProtocol.validId(key.removePrefix("staff:")))
            Instant.parse(sentAt)
        }
        return this
    }

    /** A new revision means the history was wiped, so the replies and receipts start over. */
    fun observed(messages: List<SupportMessage>, revision: Long?): SupportInboxSnapshot {
        val staff = messages.filter { it.fromStaff }.associate { it.key to it.sentAt }
        return if (revision != null && revision != this.revision) {
            SupportInboxSnapshot(revision = revision, replies = staff)
        } else {
            copy(replies = replies + staff)
        }
    }
}

/**
 * Local read receipts of staff replies (the server keeps none). Every change is stored, and the
 * set of unread reply keys is handed to onUnread while the owner is current.
 */
internal class SupportInbox(
    private val persistence: SupportInboxPersistence,
    private val isCurrent: () -> Boolean,
    private val onUnread: (Set<String>) -> Unit,
) {
    private val lock = Mutex()
    private var snapshot: SupportInboxSnapshot? = null

    suspend fun restore() = update(persist = false) { it }

    suspend fun observe(messages: List<SupportMessage>, revision: Long?) = update { it.observed(messages, revision) }

    suspend fun markRead(message: SupportMessage) = update { it.copy(read = it.read + (message.key to message.sentAt)) }

    suspend fun forget(key: String) = update { it.copy(replies = it.replies - key, read = it.read - key) }

    private suspend fun update(persist: Boolean = true, change: (SupportInboxSnapshot) -> SupportInboxSnapshot) {
        lock.withLock {
            // An unreadable file starts an empty inbox; the next change overwrites it.
            val before = snapshot ?: try {
                persistence.read()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                SupportInboxSnapshot()
            }
            if (!isCurrent()) return
            val after = change(before)
            snapshot = after
            if (persist && after != before) persistence.write(after)
            if (isCurrent()) onUnread(after.unread)
        }
    }
}
