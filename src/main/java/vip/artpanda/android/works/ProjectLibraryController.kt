/*
 * Keeps one owner's project library as a StateFlow for a screen, loading pages from ProjectLibrary
 * and running archive, restore, delete and photo-import work in its own coroutine scope. Every
 * public entry point first calls current(), which closes the controller once the signed-in owner
 * no longer matches the owner captured at construction. Reads are tagged with the attempt counter,
 * and cancelReads bumps it, so a read that finishes late is dropped by acceptRead. The dirty flag,
 * loadedQuery and active are shared by the change collector, reads and mutations, and together
 * they decide when a reload is needed.
 */
package vip.artpanda.android.works

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds list, query, prompt and error state for one owner; call setActive(true) to start reading
 * and close() to stop all work and reset the state.
 */
class ProjectLibraryController(
    parent: CoroutineScope,
    private val library: ProjectLibrary,
    private val currentOwner: () -> ProjectOwner?,
    private val decodePhoto: suspend (String, () -> Boolean) -> NormalizedProjectImage,
    archived: Boolean = false,
    private val now: () -> Double = ProjectDate::now,
) : Closeable {
    /**
     * Captured once; current() compares it with currentOwner() on every call.
     */
    private val owner = library.storage.owner
    /**
     * Child scope under the parent's Job, so cancelling the parent also stops this work, while
     * close() cancels only this scope and a failing child does not cancel its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * Kept so that close() can put the state back to this value.
     */
    private val initial = ProjectLibraryState(
        owner = owner,
        query = ProjectQuery(archived = archived),
    )
    private val mutable = MutableStateFlow(initial)
    val state: StateFlow<ProjectLibraryState> = mutable.asStateFlow()
    /**
     * Volatile because the decoder's stop check reads it, possibly from another thread.
     */
    @Volatile private var alive = true
    private var active = false
    // Increased on every cancellation so that results of older reads are ignored.
    private var attempt = 0L
    /**
     * Starts true so the first activation loads the list.
     */
    private var dirty = true
    /**
     * Query whose results are shown in items; open() refuses while it differs from the current
     * query.
     */
    private var loadedQuery: ProjectQuery? = null
    private var readJob: Job? = null
    private var moreJob: Job? = null
    private var openJob: Job? = null
    private var operationJob: Job? = null
    /**
     * Identifies the running import; clearing it makes the decoder's stop check and the later
     * import steps give up.
     */
    @Volatile private var importId: String? = null

    /**
     * A library change only marks the list dirty; it reloads after 100 ms only when active,
     * personal and not busy, and otherwise the next activation or retry picks the change up.
     */
    init {
        scope.launch {
            library.changes.collect {
                if (!current()) return@collect
                dirty = true
                if (active && state.value.query.personal && !state.value.busy) reload(100)
            }
        }
    }

    /**
     * Has a side effect: an owner mismatch closes the controller, so any call into it can tear it
     * down.
     */
    private fun current(): Boolean {
        if (!alive) return false
        if (currentOwner() == owner) return true
        close()
        return false
    }

    /**
     * Deactivating cancels a pending open and all reads and marks the list dirty; activating
     * reloads only if dirty, never loaded, or the shown items belong to a different query.
     */
    fun setActive(value: Boolean) {
        if (!current() || active == value) return
        active = value
        if (!value) {
            openJob?.cancel()
            dirty = true
            cancelReads()
        } else if (state.value.query.personal && (dirty || !state.value.loaded || loadedQuery != state.value.query)) {
            reload()
        }
    }

    fun setFilter(filter: ProjectFilter) {
        // Filters are ignored while the archived view is shown.
        if (!current() || state.value.query.archived || state.value.query.filter == filter) return
        changeQuery(state.value.query.copy(filter = filter))
    }

    fun setSearch(search: String) {
        if (!current() || state.value.query.search == search) return
        changeQuery(state.value.query.copy(search = search))
    }

    fun clearFilters() {
        if (!current()) return
        changeQuery(state.value.query.copy(filter = ProjectFilter.RECENT, search = ""))
    }

    /**
     * Clears both error fields' library part, but items are emptied only when the new query
     * differs from loadedQuery, so returning to the loaded query keeps its list.
     */
    private fun changeQuery(query: ProjectQuery) {
        openJob?.cancel()
        cancelReads()
        mutable.value = state.value.copy(
            query = query,
            libraryError = null,
        )
        // Queries that are not personal never trigger a read.
        if (!query.personal) return
        if (loadedQuery != query) mutable.value = state.value.copy(items = emptyList(), hasMore = false)
        dirty = true
        // Search gets a 200 ms delay; because each reload cancels the previous read job, typing
        // "a" then "ab" quickly restarts the delay and only "ab" is read.
        if (active && !state.value.busy) reload(if (query.search.isNotEmpty()) 200 else 0)
    }

    /**
     * Bumping attempt makes acceptRead reject a read that completes even though its job was
     * cancelled.
     */
    private fun cancelReads() {
        attempt += 1
        readJob?.cancel()
        readJob = null
        moreJob?.cancel()
        moreJob = null
        mutable.value = state.value.copy(loading = false, loadingMore = false)
    }

    fun retry() {
        if (!current() || !active || state.value.busy) return
        dirty = true
        reload()
    }

    private fun reload(delayMillis: Long = 0) {
        // A busy state blocks reading; mutate() and the import call reload again once they finish.
        if (!current() || !active || !state.value.query.personal || state.value.busy) return
        cancelReads()
        // Taken after cancelReads, so it equals the attempt that this read owns.
        val id = attempt
        val query = state.value.query
        mutable.value = state.value.copy(loading = true)
        readJob = scope.launch {
            try {
                // The delay runs inside the job, so a cancel during it stops the read before it
                // starts.
                if (delayMillis > 0) delay(delayMillis)
                val snapshot = library.read(query.collection, query.search)
                // Drops the result if the job was cancelled while the read was finishing.
                ensureActive()
                if (!acceptRead(id, query)) return@launch
                loadedQuery = query
                dirty = false
                mutable.value = state.value.copy(
                    items = snapshot.page.items,
                    counts = snapshot.counts,
                    revision = state.value.revision + 1,
                    loaded = true,
                    loading = false,
                    hasMore = snapshot.page.hasMore,
                    libraryError = null,
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being shown as a read
                // error.
                throw error
            } catch (_: Exception) {
                // A failure leaves dirty set, so retry or the next activation reads again;
                // existing items are kept.
                if (acceptRead(id, query)) {
                    dirty = true
                    mutable.value = state.value.copy(loading = false, libraryError = READ_ERROR)
                }
            }
        }
    }

    /**
     * A result applies only while still current and active, under the same attempt and the same
     * query.
     */
    private fun acceptRead(id: Long, query: ProjectQuery): Boolean {
        if (!current() || !active || attempt != id || state.value.query != query) return false
        return true
    }

    /**
     * Appends the next page without bumping attempt, so a full reload or query change started
     * meanwhile invalidates it.
     */
    fun loadMore() {
        if (!current() || !active) return
        val old = state.value
        if (!old.canModify || old.loadingMore || !old.hasMore || !old.query.personal) return
        val id = attempt
        val query = old.query
        // The page starts after the shown items; with 20 items shown, the read starts at offset
        // 20.
        val offset = old.items.size
        mutable.value = old.copy(loadingMore = true)
        moreJob = scope.launch {
            try {
                val next = library.read(query.collection, query.search, offset)
                ensureActive()
                // If the list size changed meanwhile, for example a reload left 15 items, this
                // page no longer fits and is dropped.
                if (!acceptRead(id, query) || state.value.items.size != offset) return@launch
                mutable.value = state.value.copy(
                    items = (state.value.items + next.page.items).distinctBy(ProjectItem::id),
                    counts = next.counts,
                    loadingMore = false,
                    hasMore = next.page.hasMore,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Failure keeps the already loaded items and only reports the error.
                if (acceptRead(id, query)) mutable.value = state.value.copy(
                    loadingMore = false,
                    libraryError = "暂时无法加载更多作品，请重试。已有作品仍保留。",
                )
            }
        }
    }

    /**
     * Returns an item only from the shown list and only when the caller shows the same owner.
     */
    fun itemForAction(id: String, displayedOwner: ProjectOwner): ProjectItem? {
        if (!current() || !active || displayedOwner != owner || !state.value.canModify) return null
        return state.value.items.firstOrNull { it.id == id }
    }

    fun open(id: String, displayedOwner: ProjectOwner, onOpen: (ProjectItem) -> Unit) {
        // Only opens from a list that was loaded for the current query, and only unarchived items.
        if (!current() || !active || displayedOwner != owner || !state.value.canOpen || loadedQuery != state.value.query) return
        val shown = state.value
        val list = shown.items.firstOrNull { it.id == id && it.archivedAt == null } ?: return
        openJob?.cancel()
        // While no reload is running the shown copy is opened at once; during a reload the item is
        // fetched fresh so a stale copy is not opened.
        if (!shown.loading) {
            onOpen(list)
            return
        }
        openJob = scope.launch {
            val fresh = try {
                library.project(id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Skips the error if the job was cancelled while the fetch was failing.
                ensureActive()
                if (current() && active && state.value.query == shown.query) mutable.update {
                    it.copy(libraryError = "暂时无法读取作品，请重试。")
                }
                return@launch
            }
            ensureActive()
            if (!current() || !active || state.value.query != shown.query || !state.value.canOpen) return@launch
            // An item that disappeared or was archived meanwhile is not opened.
            if (fresh == null || fresh.archivedAt != null) {
                mutable.update { it.copy(libraryError = "已移除图片") }
                return@launch
            }
            onOpen(fresh)
        }
    }

    /**
     * Only unarchived items can be archived; the prompt keeps a snapshot of the item.
     */
    fun requestArchive(id: String, displayedOwner: ProjectOwner) {
        val item = itemForAction(id, displayedOwner)?.takeIf { it.archivedAt == null } ?: return
        mutable.value = state.value.copy(
            prompt = ProjectPrompt(
                kind = ProjectPromptKind.ARCHIVE,
                owner = owner,
                item = item,
            )
        )
    }

    /**
     * Only items already archived can be deleted.
     */
    fun requestDelete(id: String, displayedOwner: ProjectOwner) {
        val item = itemForAction(id, displayedOwner)?.takeIf { it.archivedAt != null } ?: return
        mutable.value = state.value.copy(
            prompt = ProjectPrompt(
                kind = ProjectPromptKind.DELETE,
                owner = owner,
                item = item,
            )
        )
    }

    /**
     * Matching the id keeps a stale dialog from dismissing a newer prompt.
     */
    fun dismissPrompt(id: String) {
        if (!current() || state.value.prompt?.id != id) return
        mutable.value = state.value.copy(prompt = null)
    }

    fun confirm(id: String) {
        if (!current() || !active || !state.value.canModify) return
        val prompt = state.value.prompt?.takeIf { it.id == id && it.owner == owner } ?: return
        // The prompt is cleared before the work starts, so a repeated confirm finds no prompt and
        // does nothing.
        mutable.value = state.value.copy(prompt = null)
        mutate(
            when (prompt.kind) {
                ProjectPromptKind.ARCHIVE -> "作品状态未能保存，原文件仍保留。请重试。"
                else -> "未能完成删除，请重新读取后重试。"
            }
        ) {
            when (prompt.kind) {
                // Archiving stores the current time; restore passes null to undo it.
                ProjectPromptKind.ARCHIVE -> library.archive(prompt.item!!.id, now())
                ProjectPromptKind.DELETE -> library.delete(prompt.item!!.id)
                ProjectPromptKind.DELETE_ALL -> library.delete(prompt.plan!!)
            }
        }
    }

    fun restore(id: String, displayedOwner: ProjectOwner) {
        val item = itemForAction(id, displayedOwner)?.takeIf { it.archivedAt != null } ?: return
        mutate("作品状态未能保存，原文件仍保留。请重试。") {
            library.archive(item.id, null)
        }
    }

    /**
     * Runs one library change: reads are cancelled first so none overwrites state during the
     * change, and the list is read again only after it succeeds.
     */
    private fun mutate(
        message: String,
        operation: suspend () -> Unit,
    ) {
        cancelReads()
        mutable.value = state.value.copy(modifying = true)
        operationJob = scope.launch {
            // Only a completed operation triggers a fresh read.
            var changed = false
            try {
                operation()
                // If the job was cancelled after the operation returned, changed stays false and
                // no reload follows.
                ensureActive()
                changed = true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current()) mutable.value = state.value.copy(operationError = message)
            } finally {
                // modifying is cleared even on failure. The list is reloaded only after a completed
                // operation, and only after modifying is cleared.
                if (current()) {
                    mutable.value = state.value.copy(modifying = false)
                    if (changed) {
                        dirty = true
                        reload()
                    }
                }
            }
        }
    }

    /**
     * Only offered in the archived view; the library builds a plan for deleting everything
     * archived.
     */
    fun prepareDeleteAll() {
        if (!current() || !active || !state.value.query.archived || !state.value.canModify) return
        mutable.value = state.value.copy(preparingDeletion = true)
        operationJob = scope.launch {
            try {
                val plan = library.deletionPlan()
                ensureActive()
                // A plan for another owner is discarded.
                if (!current() || plan.owner != owner) return@launch
                mutable.value = state.value.copy(
                    preparingDeletion = false,
                    prompt = plan.takeIf { it.count > 0 }?.let {
                        ProjectPrompt(
                            kind = ProjectPromptKind.DELETE_ALL,
                            owner = owner,
                            plan = it,
                        )
                    },
                )
                if (plan.count == 0) reload()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current()) mutable.value = state.value.copy(
                    preparingDeletion = false,
                    operationError = "暂时无法读取待删除的作品，请重试。",
                )
            } finally {
                // Ensures preparingDeletion is cleared on every path, including the early return for an
                // owner mismatch.
                if (current()) mutable.value = state.value.copy(preparingDeletion = false)
            }
        }
    }

    /**
     * Allows one outstanding photo request; the returned token must come back through
     * selectedPhoto or photoLaunchFailed.
     */
    fun beginPhotoSelection(): ProjectPhotoRequest? {
        if (!current() || !active || state.value.query.archived || !state.value.canModify || state.value.photoRequest != null) {
            return null
        }
        val request = ProjectPhotoRequest(owner)
        mutable.value = state.value.copy(photoRequest = request)
        return request
    }

    fun selectedPhoto(
        request: ProjectPhotoRequest,
        reference: String?,
    ) {
        // The pending request is cleared first, so a null reference only ends the selection.
        if (!current() || request.owner != owner || state.value.photoRequest != request) return
        mutable.value = state.value.copy(photoRequest = null)
        if (reference == null) return
        // An import does not start while a library error is shown or other work is busy.
        if (state.value.libraryError != null || state.value.busy) return
        cancelReads()
        // A fresh id per import lets each later step check that this import is still the wanted
        // one.
        val id = UUID.randomUUID().toString()
        importId = id
        mutable.value = state.value.copy(importing = true, libraryError = null, imported = null)
        operationJob = scope.launch {
            try {
                // The decoder polls this to stop once the import is no longer wanted.
                val image = decodePhoto(reference) { alive && currentOwner() == owner && importId == id }
                ensureActive()
                // Checked again after decoding and after importing, since close() or a newer
                // import may have replaced this one.
                if (!current() || importId != id) return@launch
                val imported = library.importImage(image)
                ensureActive()
                if (!current() || importId != id) return@launch
                // Marks the list dirty so the finally block reloads it to include the new item.
                dirty = true
                mutable.value = state.value.copy(imported = imported)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Known image and storage failures report their own message; any other exception
                // reports the invalid-image message.
                if (current() && importId == id) {
                    mutable.value = state.value.copy(
                        operationError = when (error) {
                            is ProjectImageException -> error.kind.message
                            is ProjectStorageException -> error.kind.message
                            else -> ProjectImageError.INVALID.message
                        }
                    )
                }
            } finally {
                if (current() && importId == id) {
                    importId = null
                    mutable.value = state.value.copy(importing = false)
                    // Reloads after every import whose controller is still current, success or
                    // not, as long as the list is dirty.
                    if (dirty) reload()
                }
            }
        }
    }

    fun photoLaunchFailed(request: ProjectPhotoRequest) {
        if (!current() || state.value.photoRequest != request) return
        mutable.value = state.value.copy(
            photoRequest = null,
            operationError = "暂时无法打开相册，请稍后重试。",
        )
    }

    /**
     * Clears the result only when the id matches, so an older consumer cannot clear a newer
     * import.
     */
    fun consumeImported(id: String) {
        if (!current() || state.value.imported?.id != id) return
        mutable.value = state.value.copy(imported = null)
    }

    /**
     * Clears only operationError; libraryError is cleared by a successful read or a query change.
     */
    fun dismissError() {
        if (!current()) return
        mutable.value = state.value.copy(operationError = null)
    }

    /**
     * Runs once; clearing importId stops the decoder, cancelling the scope stops every job, and
     * the state returns to its initial value.
     */
    override fun close() {
        if (!alive) return
        alive = false
        active = false
        importId = null
        scope.cancel()
        mutable.value = initial
    }

    companion object {
        /**
         * Shown whenever a full read fails.
         */
        const val READ_ERROR = "本次读取没有删除或清空原文件。请重新读取；恢复前暂停添加、删除和导出操作。"
    }
}
