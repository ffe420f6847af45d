/*
 * Drives an inspiration gallery for one fixed owner and publishes each change as a new immutable
 * state through a StateFlow. Search and group or category changes go through changeQuery, which
 * cancels running work, resets to page 1 and reloads while active. reload first shows whatever the
 * in-memory browse state already holds, then launches one coroutine that restores catalog
 * snapshots, refreshes the tree and the page if they are stale, and falls back to offline data
 * when the error allows it. Every launched job captures the current generation, and owns() rejects
 * its results once cancelLoads has bumped that number or the query key has changed.
 */
package vip.artpanda.android.inspiration

import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vip.artpanda.android.works.ProjectOwner

class InspirationGalleryController(
    parent: CoroutineScope,
    val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val catalog: InspirationCatalog,
    private val browse: InspirationBrowseState = InspirationBrowseState(),
    private val now: () -> Double = PublicCatalogStorage::now,
) : Closeable {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops these
     * loads, a failing load cannot cancel its siblings or the parent, and close() can cancel this
     * scope alone.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val mutable = MutableStateFlow(InspirationGalleryState(owner = owner))
    val state: StateFlow<InspirationGalleryState> = mutable.asStateFlow()
    /**
     * Loads run only while this is true. alive becomes false for good in close().
     */
    private var active = false
    private var alive = true
    /**
     * Incremented by cancelLoads. A job whose captured value differs is stale and may not touch
     * state.
     */
    private var generation = 0L
    private var load: Job? = null
    private var more: Job? = null
    /**
     * The browseKey whose items are on screen. It decides whether reload must blank the list when
     * nothing is cached for the new key.
     */
    private var displayedKey: String? = null

    // Closes itself once the owner is no longer the current one.
    private fun current(): Boolean =
        alive && if (currentOwner() == owner) true else { close(); false }

    /**
     * Repeated values are ignored. Activating reloads, and deactivating only stops in-flight work,
     * so the shown data stays.
     */
    fun setActive(value: Boolean) {
        if (!current() || value == active) return
        active = value
        if (value) reload() else cancelLoads()
    }

    fun setSearch(search: String) =
        changeQuery(state.value.query.copy(search = search))

    /**
     * Ids not among the loaded groups are ignored, and null clears the selection. Any group change
     * also clears categoryId.
     */
    fun selectGroup(id: String?) {
        if (id != null && state.value.groups.none { it.id == id }) return
        changeQuery(state.value.query.copy(groupId = id, categoryId = null))
    }

    fun selectCategory(id: String?) {
        if (id != null && state.value.children.none { it.id == id }) return
        changeQuery(state.value.query.copy(categoryId = id))
    }

    /**
     * Unchanged queries do nothing. Otherwise the page is reset to 1, so a new search or filter
     * starts from the first page.
     */
    private fun changeQuery(value: InspirationQuery) {
        if (!current() || state.value.query == value) return
        cancelLoads()
        mutable.value = state.value.copy(query = value.copy(page = 1), failure = null)
        if (active) reload()
    }

    /**
     * Marks the browse state for refresh, then reloads with force, which invalidates snapshots and
     * skips the fresh-snapshot shortcuts.
     */
    fun refresh() {
        if (!current() || !active || state.value.loading) return
        browse.activate(owner)
        browse.requestRefresh(owner)
        reload(force = true)
    }

    fun retry() {
        if (!current() || !active || state.value.loading) return
        reload()
    }

    fun previewFailure() {
        if (!current() || !active) return
        mutable.value = state.value.copy(failure = "图片暂时无法读取，请点按图片重试。")
    }

    fun clearFailure() {
        if (current()) mutable.value = state.value.copy(failure = null)
    }

    /**
     * Both id and imageIdentity must match, so an action aimed at an item whose image has changed
     * since it was shown gets null.
     */
    fun itemForAction(id: String, identity: String): InspirationItem? =
        if (current() && active) {
            state.value.items.firstOrNull { it.id == id && it.imageIdentity == identity }
        } else {
            null
        }

    private fun cancelLoads() {
        // Bumping the generation before cancelling means the cancelled jobs' finally blocks fail
        // owns() and cannot reset the flags or the job fields of a newer job.
        generation += 1L
        load?.cancel()
        more?.cancel()
        load = null
        more = null
        mutable.value = state.value.copy(loading = false, loadingMore = false)
    }

    private fun owns(attempt: Long, key: String): Boolean =
        current() && active && attempt == generation && state.value.query.browseKey == key

    /**
     * Ties on sortOrder are broken by id. For example, groups with sortOrder 1 and ids b and a are
     * shown as a, then b.
     */
    private fun display(tree: InspirationTree) {
        mutable.value = state.value.copy(
            groups = tree.items.sortedWith(compareBy<InspirationGroup>({ it.sortOrder }).thenBy({ it.id })),
        )
    }

    private fun display(entry: InspirationBrowseState.Entry) {
        mutable.value = state.value.copy(
            items = entry.items,
            page = entry.page,
            total = entry.total,
            hasMore = entry.hasMore,
            offline = entry.isOffline,
        )
    }

    private fun reload(force: Boolean = false) {
        cancelLoads()
        if (!current() || !active) return
        browse.activate(owner)
        val query = state.value.query
        val key = query.browseKey
        val attempt = generation
        // The synchronous part shows cached data at once, before any suspension.
        browse.tree?.let(::display)
        mutable.value = state.value.copy(offline = false, failure = null)
        val visited = browse.cached(query, owner)
        if (visited != null) {
            display(visited)
        } else if (displayedKey != key) {
            mutable.value = state.value.copy(
                items = emptyList(),
                page = 0,
                total = 0,
                hasMore = false,
            )
        }
        displayedKey = key
        // When nothing is stale, no job is launched and loading stays false, as cancelLoads left
        // it.
        if (!browse.needsTreeRefresh && !browse.needsPageRefresh(query, owner)) return
        mutable.value = state.value.copy(loading = true)
        load = scope.launch {
            try {
                // Short debounce while a search is being typed.
                if (query.search.isNotEmpty()) delay(250)
                query.parameters()
                // A failed invalidation is ignored and the load goes on.
                if (force) bestEffort { catalog.invalidateSnapshots() }
                // The disk tree is consulted only when memory has none. Its storedAt is passed
                // only if the snapshot is fresh and the load is not forced, and null is passed
                // otherwise.
                if (browse.tree == null) {
                    val saved = catalog.cachedTree()
                    // After every suspension, the job checks first for cancellation and then that
                    // it is still the owning attempt.
                    currentCoroutineContext().ensureActive()
                    if (!owns(attempt, key)) return@launch
                    if (saved != null) {
                        browse.restoreTree(
                            saved.value,
                            owner,
                            if (!force && saved.isFresh(now())) saved.storedAt else null,
                        )
                    }
                }
                browse.tree?.let(::display)
                if (browse.cached(query, owner) == null) {
                    val saved = catalog.cachedPage(query)
                    currentCoroutineContext().ensureActive()
                    if (!owns(attempt, key)) return@launch
                    if (saved != null) {
                        browse.restorePage(
                            saved.value,
                            query,
                            owner,
                            if (!force && saved.isFresh(now())) saved.storedAt else null,
                        )
                    }
                    browse.cached(query, owner)?.let(::display)
                }
                if (browse.needsTreeRefresh) {
                    try {
                        val tree = catalog.categories()
                        currentCoroutineContext().ensureActive()
                        if (!owns(attempt, key)) return@launch
                        browse.storeTree(tree, owner)
                        display(tree)
                        bestEffort { catalog.saveTree(tree) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (!owns(attempt, key)) return@launch
                        // A tree failure is tolerated only if it permits offline use and a tree is
                        // already held. Otherwise it reaches the outer catch and becomes a failure
                        // message.
                        if (!InspirationPolicy.permitsOffline(error) || browse.tree == null) throw error
                        browse.finishTreeAttempt(owner)
                        mutable.value = state.value.copy(offline = true)
                    }
                    currentCoroutineContext().ensureActive()
                    if (!owns(attempt, key)) return@launch
                    // Drop a selection that no longer exists in the refreshed tree.
                    val groupId = query.groupId
                    // selectGroup(null) goes through changeQuery, which bumps the generation and
                    // starts a new job, so this job returns and its finally no longer owns the
                    // state.
                    if (groupId != null && state.value.groups.none { it.id == groupId }) {
                        selectGroup(null)
                        return@launch
                    }
                    val categoryId = query.categoryId
                    if (categoryId != null && state.value.children.none { it.id == categoryId }) {
                        selectCategory(null)
                        return@launch
                    }
                }
                if (!browse.needsPageRefresh(query, owner)) return@launch
                val result = fetchPage(query, force = force)
                currentCoroutineContext().ensureActive()
                if (!owns(attempt, key)) return@launch
                // The page counts as offline if either the tree or the page came from the
                // fallback. When storePage returns null, nothing is redisplayed.
                browse.storePage(result.page, query, owner, state.value.offline || result.offline)?.let(::display)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(attempt, key)) {
                    // A cached page that survives an offline-permitted error stays on screen
                    // marked offline. Otherwise the error message is shown.
                    if (browse.cached(query, owner) == null || !InspirationPolicy.permitsOffline(error)) {
                        mutable.value = state.value.copy(failure = InspirationPolicy.message(error))
                    } else {
                        browse.finishPageAttempt(query, owner)
                        mutable.value = state.value.copy(offline = true)
                    }
                }
            } finally {
                // Only the owning attempt clears loading and load, so a superseded job cannot
                // clear the flag of its replacement.
                if (owns(attempt, key)) {
                    mutable.value = state.value.copy(loading = false)
                    load = null
                }
            }
        }
    }

    private data class PageResult(val page: InspirationPage, val offline: Boolean)

    /**
     * Tries a fresh disk snapshot first unless forced, then the network. After an
     * offline-permitted network failure it uses any stored snapshot, even a stale one, and marks
     * it offline. Any other failure is rethrown.
     */
    private suspend fun fetchPage(query: InspirationQuery, force: Boolean = false): PageResult {
        if (!force) {
            catalog.cachedPage(query)?.let {
                if (it.isFresh(now())) return PageResult(it.value, offline = false)
            }
        }
        return try {
            val fresh = catalog.items(query)
            bestEffort { catalog.savePage(fresh, query) }
            PageResult(fresh, offline = false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!InspirationPolicy.permitsOffline(error)) throw error
            val cached = catalog.cachedPage(query)
                ?: throw error
            currentCoroutineContext().ensureActive()
            PageResult(cached.value, offline = true)
        }
    }

    fun loadMore() {
        val value = state.value
        // The Int.MAX_VALUE check keeps page + 1 from overflowing. Calls made during a reload or
        // another page load are ignored.
        if (!current() || !active || value.loading || value.loadingMore || !value.hasMore || value.page == Int.MAX_VALUE) return
        // No cancelLoads here. The captured generation alone voids this job if a later query
        // change or reload cancels loads.
        val attempt = generation
        val query = value.query.copy(page = value.page + 1)
        val key = query.browseKey
        mutable.value = value.copy(loadingMore = true)
        more = scope.launch {
            try {
                val result = fetchPage(query)
                currentCoroutineContext().ensureActive()
                if (!owns(attempt, key)) return@launch
                browse.storePage(result.page, query, owner, state.value.offline || result.offline)?.let(::display)
                // A successful next page also clears an earlier failure message.
                mutable.value = state.value.copy(failure = null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(attempt, key)) mutable.value = state.value.copy(failure = InspirationPolicy.message(error))
            } finally {
                if (owns(attempt, key)) {
                    mutable.value = state.value.copy(loadingMore = false)
                    more = null
                }
            }
        }
    }

    /**
     * Cancellation is rethrown so that a cancelled job still stops. All other exceptions are
     * swallowed.
     */
    private suspend fun bestEffort(action: suspend () -> Unit) {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // Failures here are deliberately ignored.
        }
    }

    /**
     * Idempotent. Loads are cancelled before the scope, and the state resets to an empty gallery
     * for the same owner.
     */
    override fun close() {
        if (!alive) return
        alive = false
        active = false
        cancelLoads()
        scope.cancel()
        mutable.value = InspirationGalleryState(owner = owner)
    }
}
