/*
 * Runs the support chat for one project owner: it restores a saved draft, pages the message
 * history, polls for unread staff replies while the chat is hidden, loads message images and
 * starts sends. All UI-facing data goes through one MutableStateFlow, exposed read-only as state.
 * Nearly every entry point first calls current(), which closes the controller once the signed-in
 * owner differs from this one or the scope has ended. Reads are versioned: cancelReads bumps
 * readVersion, and any read coroutine holding an older version drops its result. present() must be
 * called to set visibility and foreground; it drives refreshes, inbox polls and the periodic loop.
 */
package vip.artpanda.android.support

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vip.artpanda.android.auth.AuthFailure
import vip.artpanda.android.works.ProjectOwner

class SupportController internal constructor(
    parent: CoroutineScope,
    internal val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    internal val service: SupportService,
    internal val drafts: SupportDraftPersistence,
    inboxPersistence: SupportInboxPersistence,
    private val sessionExpired: () -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val imageCache: SupportImageCache? = null,
) : Closeable {
    // Child scope of the parent's job with a SupervisorJob, so one failed coroutine does not
    // cancel its siblings, and cancelling the parent still ends this scope.
    internal val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    internal val mutable = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = mutable.asStateFlow()
    private var alive = true
    internal var visible = false
    private var foreground = false
    internal val inbox =
        SupportInbox(inboxPersistence, { current() }) {
            mutable.value = state.value.copy(unreadReplies = it)
        }

    // Saved submission, reused by send() when the draft text is unchanged, so resending the same
    // text does not build a fresh submission.
    internal var pending: SupportSubmission? = null

    private var initializing: Job? = null
    private var autoRefresh: Job? = null
    private var reading: Job? = null
    internal var cooldown: Job? = null
    internal var imageCooldown: Job? = null
    // Bumped by cancelReads; each read captures it at launch and discards its outcome if it has
    // changed since.
    private var readVersion = 0L
    private var helpSequence = 0L
    // Clock time in milliseconds before which pollInbox does nothing; set from 429 responses.
    private var inboxRetryAt = 0L
    // Set on 401 or 403; nothing in this class resets it, so inbox polling stays off for the
    // controller's lifetime.
    private var inboxBlocked = false

    init {
        initialize()
        // Restoring the inbox runs alongside initialization, and its failures are swallowed.
        scope.launch { quietInbox { inbox.restore() } }
    }

    // Swallows every exception except cancellation, so inbox persistence problems never fail a
    // read or a send, while coroutine cancellation still propagates.
    private suspend fun quietInbox(action: suspend () -> Unit) {
        try {
            action()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
        }
    }

    // Returns null both when no cache was supplied and when the cache throws, so callers treat a
    // cache failure as a miss.
    private suspend fun <T> useImageCache(action: suspend (SupportImageCache) -> T): T? {
        val cache = imageCache ?: return null
        return try {
            action(cache)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            null
        }
    }

    internal fun current(): Boolean {
        if (!alive) {
            return false
        }
        // Has a side effect: an owner change or a dead scope closes the controller here,
        // cancelling all of its work.
        if (currentOwner() != owner || !scope.isActive) {
            close()
            return false
        }
        return true
    }

    internal fun requireCurrent() {
        if (!current()) {
            throw CancellationException("Support login ended")
        }
    }

    private fun initialize() {
        // A running initialization is not started twice. After a failure, ready stays false, so a
        // later refresh() lands here again and retries.
        if (!current() || initializing?.isActive == true) {
            return
        }
        initializing = scope.launch {
            try {
                val saved = drafts.read()
                // The draft read suspends, so cancellation and the owner are rechecked before any
                // state is written.
                coroutineContext.ensureActive()
                requireCurrent()
                pending = saved
                mutable.value = state.value.copy(ready = true, draft = saved?.text.orEmpty(), loadError = null)
                // A visible chat loads its history at once; a hidden chat in the foreground only
                // polls the inbox.
                if (visible) {
                    refresh()
                } else if (foreground) {
                    pollInbox()
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (current()) {
                    mutable.value = state.value.copy(loadError = SupportError.STORAGE)
                }
            }
        }
    }

    // The chat counts as visible only while the app is active, so present(true, active = false)
    // leaves both visible and foreground false. Any change cancels the periodic loop and in-flight
    // reads, then restarts them only while active.
    fun present(value: Boolean, active: Boolean = true) {
        val next = value && active
        if (!current() || (visible == next && foreground == active)) {
            return
        }
        // Captured before foreground is overwritten, so a hidden chat polls at once only when the
        // app has just come back to the foreground.
        val wasInactive = !foreground
        visible = next
        foreground = active
        autoRefresh?.cancel()
        autoRefresh = null
        cancelReads()
        if (!active) {
            return
        }
        if (next) {
            refresh()
        } else {
            if (wasInactive) {
                pollInbox()
            }
        }
        autoRefresh = scope.launch {
            while (isActive) {
                // Waits 120 seconds while visible and 600 seconds while hidden, reading visible
                // again on each pass.
                delay(if (visible) 120_000 else 600_000)
                // The loop ends once the controller is closed or the app is no longer in the
                // foreground.
                if (!current() || !foreground) {
                    break
                }
                if (!visible) {
                    pollInbox()
                } else if (canAutomaticallyRead()) {
                    load(null, automatic = true)
                }
            }
        }
    }

    private fun pollInbox() {
        // Polls only in the foreground with the chat hidden and no other read running, unless a
        // 401 or 403 blocked polling or a 429 retry time is still pending.
        if (
            !current() || !foreground || visible ||
            !idleForRead() || inboxBlocked || clock() < inboxRetryAt
        ) {
            return
        }
        val version = readVersion
        reading = scope.launch {
            try {
                // A second pass starts from the newest page after a history revision change. If
                // both passes are restarted, the coroutine ends without reporting anything.
                repeat(2) {
                    val seen = mutableSetOf<String?>()
                    var cursor: String? = null
                    while (true) {
                        // A cursor the server has already returned would loop forever, so a repeat
                        // (starting with the initial null) is rejected as an invalid response.
                        if (!seen.add(cursor)) {
                            throw AuthFailure(0, "INVALID_RESPONSE", "Invalid support cursor")
                        }
                        val page = withTimeout(30_000) { service.messages(cursor) }
                        coroutineContext.ensureActive()
                        requireCurrent()
                        // Stops once the chat becomes visible, since the full history load then
                        // takes over, or once the app leaves the foreground, or once reads have
                        // been cancelled.
                        if (visible || !foreground || version != readVersion) {
                            return@launch
                        }
                        // A revision change in the middle of paging starts over from the newest page.
                        if (updateHistoryRevision(page.historyRevision) && cursor != null) {
                            return@repeat
                        }
                        quietInbox { inbox.observe(page.messages, page.historyRevision) }
                        cursor = page.nextBefore ?: return@launch
                    }
                }
            } catch (cause: Exception) {
                // Request timeouts are handled like other failures; any other cancellation is
                // rethrown.
                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                if (!current() || version != readVersion) return@launch
                // 401 or 403 stops all future polls and reports an expired session. 429 delays
                // polls by retryAfter seconds clamped to 1..86400, or 600 seconds without it; for
                // example, retryAfter 0 gives clock() + 1000. Other errors are ignored until the
                // next poll.
                if (cause is AuthFailure && cause.status in setOf(401, 403)) {
                    inboxBlocked = true
                    sessionExpired()
                } else if (cause is AuthFailure && cause.status == 429) {
                    inboxRetryAt =
                        clock() + (cause.retryAfter?.coerceIn(1, 86_400) ?: 600) * 1000
                }
            }
        }
    }

    // Only a staff reply that is unread, still in the shown history, and seen while the chat is
    // visible in the foreground can be marked read.
    fun replyRead(message: SupportMessage) {
        if (!current() || !foreground || !visible || !message.fromStaff ||
            message.key !in state.value.unreadReplies || message !in state.value.messages
        ) return
        scope.launch {
            // Rechecked because visibility can change before the launched coroutine runs.
            if (!current() || !foreground || !visible) return@launch
            quietInbox { inbox.markRead(message) }
        }
    }

    fun changeDraft(value: String) {
        if (!current() || !state.value.ready || state.value.sending) return
        mutable.value = state.value.copy(
            draft = SupportKnowledge.limit(value, 2000),
            sendError = if (state.value.attachment == null) null else state.value.sendError
        )
    }

    fun attachImage(read: suspend () -> SupportImageDraft) {
        if (!current() || !state.value.canPickImage) return
        mutable.value = state.value.copy(preparingImage = true, sendError = null)
        scope.launch { with(AttachImageAction(read, this@SupportController)) { invoke() } }
    }

    fun discardImage() {
        if (!current() || !state.value.canAttach) return
        mutable.value = state.value.copy(attachment = null, sendError = null)
    }

    // Serves an image from the cache or the network and decodes it with the caller's decoder.
    // After every suspension it checks that the message is still shown under the revision captured
    // at the start; if not, it ends with a CancellationException.
    suspend fun <T> loadImage(
        message: SupportMessage,
        decode: suspend (ByteArray) -> T
    ): T {
        val image = requireNotNull(message.image)
        val revision = state.value.historyRevision
        requireDisplayed(revision, message)
        val cached = useImageCache { cache -> cache.read(image, revision) }
        if (cached != null) {
            try {
                val decoded = decode(cached)
                requireDisplayed(revision, message)
                return decoded
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                useImageCache { cache -> cache.remove(image, revision) }
            }
        }
        requireDisplayed(revision, message)
        val bytes = try {
            service.imageBytes(image).also { requireDisplayed(revision, message) }
        } catch (cause: AuthFailure) {
            requireDisplayed(revision, message)
            // A 404 means the message's image is gone: the message leaves the local list and the
            // unread set, and a background task drops its cache and inbox entries and refreshes.
            if (cause.status == 404) {
                // Cancelled first so that a load still in flight cannot commit rows that contain
                // the removed message.
                cancelReads()
                mutable.value = state.value.copy(
                    messages = state.value.messages.filterNot { it.key == message.key },
                    unreadReplies = state.value.unreadReplies - message.key
                )
                scope.launch {
                    useImageCache { cache -> cache.remove(image, revision) }
                    quietInbox { inbox.forget(message.key) }
                    if (current() && visible && idleForRead()) refresh()
                }
                // Thrown as a cancellation so callers treat it as abandoned work rather than a
                // displayable error.
                throw CancellationException("Support image was deleted")
            }
            if (cause.status in setOf(401, 403)) {
                // Called for its side effects only: it blocks polling and reports the session
                // expiry.
                failure(cause)
            }
            throw cause
        }
        val decoded = decode(bytes)
        requireDisplayed(revision, message)
        // Saved only after decoding succeeded, so only bytes that decoded are cached.
        useImageCache { cache -> cache.save(image, revision, bytes) }
        requireDisplayed(revision, message)
        return decoded
    }

    private suspend fun requireDisplayed(revision: Long, message: SupportMessage) {
        coroutineContext.ensureActive()
        requireCurrent()
        if (revision != state.value.historyRevision || state.value.messages.none { it.key == message.key }) {
            throw CancellationException("Support image is no longer in this history")
        }
    }

    fun help(question: String, topic: SupportTopic) {
        if (!current()) return
        // Questions that SupportKnowledge does not recognise add nothing. Entries get ids help-1,
        // help-2 and so on, and only the newest 20 are kept.
        val knowledge = SupportKnowledge.question(question) ?: return
        val answer = SupportChatEntry(
            "help-${++helpSequence}",
            knowledge.question,
            clock(),
            topic
        )
        mutable.value = state.value.copy(help = (state.value.help + answer).takeLast(20))
    }

    fun refresh() {
        if (!current()) return
        // While the draft has not loaded yet, refresh retries initialization instead of loading
        // history.
        if (!state.value.ready) {
            initialize()
            return
        }
        if (!visible) return
        load(before = null)
    }

    fun loadMore() {
        // Unlike refresh, loading older pages never interrupts a read that is already running.
        if (!current() || !visible || !state.value.hasMore || reading?.isActive == true) {
            return
        }
        load(before = state.value.nextBefore)
    }

    // A revision older than the shown one is rejected, and an equal one changes nothing. A newer
    // one clears the history and unread replies and returns true; for example, shown 5 and
    // received 7 resets, while received 4 throws.
    private suspend fun updateHistoryRevision(revision: Long): Boolean {
        val current = state.value
        if (revision < current.historyRevision) {
            throw AuthFailure(0, "INVALID_RESPONSE", "Outdated support history")
        }
        if (revision == current.historyRevision) return false
        mutable.value = current.copy(
            messages = emptyList(),
            historyLoaded = false,
            historyRevision = revision,
            nextBefore = null,
            unreadReplies = emptySet()
        )
        useImageCache { cache -> cache.reconcile(revision) }
        quietInbox { inbox.observe(emptyList(), revision) }
        return true
    }

    // New rows come first, so distinctBy keeps their copy of any message that is already shown.
    internal fun merge(rows: List<SupportMessage>): List<SupportMessage> =
        (rows + state.value.messages)
            .distinctBy { it.key }
            .sortedWith(SupportProtocol.messageOrder)

    // The loading flag is set only for a manual refresh of the newest page; loadingMore is set for
    // older pages.
    private fun load(before: String?, automatic: Boolean = false) {
        cancelReads()
        val version = readVersion
        mutable.value = mutable.value.copy(
            loading = before == null && !automatic,
            loadingMore = before != null,
            loadError = null
        )
        reading = scope.launch {
            try {
                repeat(2) { attempt ->
                    val cursor = if (attempt == 0) before else null
                    val seen = mutableSetOf<String?>()
                    fun validateCursor(value: String?) {
                        if (!seen.add(value)) {
                            throw AuthFailure(0, "INVALID_RESPONSE", "Invalid support cursor")
                        }
                    }
                    suspend fun page(value: String?): SupportHistory {
                        validateCursor(value)
                        return readWithRetry(
                            accepts = { version == readVersion },
                            onTimeout = {
                                mutable.value = mutable.value.copy(loading = false, loadingMore = false)
                            }
                        ) { service.messages(value) }
                    }
                    val first = page(cursor)
                    // On an older page a revision change restarts from the newest page. On the
                    // newest page the reset history is simply refilled.
                    if (updateHistoryRevision(first.historyRevision) && cursor != null) {
                        return@repeat
                    }
                    var pages = first
                    val accumulated = first.messages.toMutableList()
                    // Taken after any reset, so the catch-up check below compares against the
                    // history as it now stands.
                    val snapshot = state.value
                    val replies = snapshot.unreadReplies
                    val previousLast = snapshot.messages.lastOrNull()?.key
                    // Keep paging until the loaded rows reach the ones already shown and cover every unread reply.
                    while (
                        cursor == null &&
                        (previousLast != null && accumulated.none { it.key == previousLast } ||
                            replies.any { id ->
                                accumulated.none { it.key == id } && snapshot.messages.none { it.key == id }
                            }) &&
                        pages.nextBefore != null
                    ) {
                        val newer = page(pages.nextBefore)
                        // Any revision change while catching up restarts the whole pass.
                        if (updateHistoryRevision(newer.historyRevision)) {
                            return@repeat
                        }
                        pages = newer
                        accumulated += newer.messages
                    }
                    coroutineContext.ensureActive()
                    requireCurrent()
                    // Whether the oldest shown message was fetched again. If it was not, the shown
                    // history still holds older rows than the fetched pages reach, so the earlier
                    // older-page cursor stays valid.
                    val anchorSurvived = snapshot.messages.firstOrNull()?.key?.let { anchor ->
                        accumulated.any { it.key == anchor }
                    } == true
                    val commitBefore = if (cursor == null && snapshot.historyLoaded && !anchorSurvived) {
                        snapshot.nextBefore
                    } else {
                        pages.nextBefore
                    }
                    mutable.value = state.value.copy(
                        messages = merge(accumulated),
                        historyLoaded = true,
                        nextBefore = commitBefore
                    )
                    quietInbox { inbox.observe(accumulated, pages.historyRevision) }
                    return@launch
                }
                // Reached only when the history revision changed during paging on both passes.
                throw AuthFailure(0, "INVALID_RESPONSE", "Support history changed during pagination")
            } catch (cause: Exception) {
                // Timeouts surface as errors. Stale reads, which hold an older version, write
                // nothing.
                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                if (!current() || version != readVersion) return@launch
                mutable.value = state.value.copy(loadError = failure(cause))
            } finally {
                // Only the latest read clears the flags, so a cancelled read cannot hide the
                // spinner of the read that replaced it.
                if (current() && version == readVersion) {
                    mutable.value = mutable.value.copy(loading = false, loadingMore = false)
                }
            }
        }
    }

    internal fun cancelReads() {
        readVersion += 1
        reading?.cancel()
        mutable.value = mutable.value.copy(loading = false, loadingMore = false)
    }

    /** On an explicit read timeout keep exactly one request in flight and retry with bounded backoff. */
    private suspend fun <T> readWithRetry(
        accepts: () -> Boolean,
        onTimeout: () -> Unit,
        request: suspend () -> T
    ): T {
        suspend fun ensureReadActive() {
            coroutineContext.ensureActive()
            requireCurrent()
            if (!visible || !accepts()) {
                throw CancellationException("Support read ended")
            }
        }
        // Backoff runs 2, 4, 8, 16, then 30 seconds between attempts. Retrying ends when the chat
        // is hidden or the read is superseded.
        var wait = 2_000L
        while (true) {
            ensureReadActive()
            try {
                val value = withTimeout(30_000) { request() }
                ensureReadActive()
                return value
            } catch (cause: Exception) {
                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                ensureReadActive()
                // Counts as a timeout: a coroutine timeout, or an AuthFailure with code TIMEOUT or
                // status 408 or 504, but never 401, 403 or 429.
                val timeout = cause is TimeoutCancellationException || cause is AuthFailure &&
                    cause.status !in setOf(401, 403, 429) && (cause.code == "TIMEOUT" || cause.status in setOf(408, 504))
                if (!timeout) throw cause
                // Clears the spinners while the retry waits.
                onTimeout()
                delay(wait)
                wait = minOf(wait * 2, 30_000L)
            }
        }
    }


    // The periodic loop does not retry after errors that a repeat request would not clear.
    private fun canAutomaticallyRead(): Boolean =
        idleForRead() &&
            state.value.loadError !in setOf(
                SupportError.ACCOUNT,
                SupportError.RATE_LIMITED,
                SupportError.STORAGE,
                SupportError.INVALID_RESPONSE
            )

    private fun idleForRead(): Boolean =
        state.value.ready && !state.value.sending && reading?.isActive != true

    fun send() {
        if (!current() || !state.value.canSend) return
        val image = state.value.attachment?.request
        // A blank draft yields no text submission, so only the attached image, if any, is sent.
        val text = state.value.draft.trim().ifEmpty { null }
        val submission = text?.let {
            pending?.takeIf { draft -> draft.text == it } ?: SupportProtocol.submission(it)
        }
        mutable.value = state.value.copy(sending = true, sendError = null)
        scope.launch { sendSupport(this@SupportController, submission, image) }
    }

    // Maps a failure to the error shown to the user. Two cases have side effects: 401 or 403
    // blocks polling and reports session expiry, and a plain 429 delays inbox polls by retryAfter
    // seconds, or 30 seconds without it.
    internal fun failure(cause: Exception): SupportError =
        when {
            cause is TimeoutCancellationException -> SupportError.TIMEOUT
            cause !is AuthFailure -> SupportError.UNAVAILABLE
            cause.status in setOf(401, 403) -> {
                inboxBlocked = true
                sessionExpired()
                SupportError.ACCOUNT
            }

            // Checked before the generic 429 case, so the image daily limit does not delay inbox
            // polling.
            cause.status == 429 && cause.code == "SUPPORT_IMAGE_DAILY_LIMIT" ->
                SupportError.IMAGE_DAILY_LIMIT

            cause.status == 429 -> {
                inboxRetryAt =
                    clock() + (cause.retryAfter?.coerceIn(1, 86_400) ?: 30) * 1000
                SupportError.RATE_LIMITED
            }

            cause.status == 413 -> SupportError.IMAGE_TOO_LARGE
            cause.status == 415 -> SupportError.IMAGE_FORMAT
            cause.status == 422 && cause.code == "INVALID_IMAGE" ->
                SupportError.IMAGE_INVALID

            cause.code == "SUPPORT_REQUEST_CONFLICT" -> SupportError.CONFLICT
            cause.code == "TIMEOUT" -> SupportError.TIMEOUT
            cause.code == "NETWORK" -> SupportError.NETWORK
            cause.code == "INVALID_RESPONSE" -> SupportError.INVALID_RESPONSE
            else -> SupportError.UNAVAILABLE
        }

    // Can be called more than once. It cancels every coroutine of the controller and resets state
    // to its defaults.
    override fun close() {
        if (!alive) return
        alive = false
        visible = false
        foreground = false
        pending = null
        scope.cancel()
        mutable.value = SupportState()
    }
}
