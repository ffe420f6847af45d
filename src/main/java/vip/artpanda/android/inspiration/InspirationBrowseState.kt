/*
 * Keeps an in-memory browse cache for one active owner: a category tree plus page entries keyed by
 * each query's browseKey. Every mutating call names an owner and is ignored when it differs from
 * the active one, so late results for another owner are dropped. The restore methods seed from
 * persisted snapshots without overwriting, the store methods record fetched results stamped with
 * now(), and the finish methods restamp what is already held; the freshness checks then decide
 * whether to fetch again.
 */
package vip.artpanda.android.inspiration

import vip.artpanda.android.works.ProjectOwner

class InspirationBrowseState(
    private val now: () -> Double = PublicCatalogStorage::now
) {
    /**
     * One cached query: items merged across pages 1 through page, whether a refresh was tried, and
     * when it was last checked.
     */
    data class Entry(
        val items: List<InspirationItem>,
        val page: Int,
        val total: Long,
        val hasMore: Boolean,
        val refreshAttempted: Boolean,
        val isOffline: Boolean,
        val checkedAt: Double?
    )

    var owner: ProjectOwner? = null
        private set
    var tree: InspirationTree? = null
        private set

    private var treeAttempted = false
    private var treeCheckedAt: Double? = null
    private val entries = mutableMapOf<String, Entry>()

    /**
     * Returns true only when the owner actually changes; the tree and entries are not touched
     * here.
     */
    fun activate(next: ProjectOwner?): Boolean {
        if (owner == next) return false
        owner = next
        return true
    }

    /**
     * True when there is no tree, when it was restored without a timestamp, after requestRefresh,
     * or once treeCheckedAt is no longer fresh.
     */
    val needsTreeRefresh: Boolean
        get() = tree == null || !treeAttempted ||
            !PublicCatalogStorage.fresh(treeCheckedAt, now())

    fun restoreTree(value: InspirationTree, owner: ProjectOwner, checkedAt: Double? = null) {
        // Fills only an empty tree; a null checkedAt leaves treeAttempted false, so
        // needsTreeRefresh stays true.
        if (this.owner != owner || tree != null) return
        tree = value
        treeAttempted = checkedAt != null
        treeCheckedAt = checkedAt
    }

    fun storeTree(value: InspirationTree, owner: ProjectOwner) {
        if (this.owner != owner) return
        tree = value
        treeAttempted = true
        treeCheckedAt = now()
    }

    fun finishTreeAttempt(owner: ProjectOwner) {
        // Restamps an existing tree so its freshness clock restarts without replacing it.
        if (this.owner == owner && tree != null) {
            treeAttempted = true
            treeCheckedAt = now()
        }
    }

    fun cached(
        query: InspirationQuery,
        owner: ProjectOwner
    ): Entry? = if (owner == this.owner) entries[query.browseKey] else null

    fun needsPageRefresh(
        query: InspirationQuery,
        owner: ProjectOwner
    ): Boolean {
        val value = cached(query, owner) ?: return true
        return !value.refreshAttempted ||
            !PublicCatalogStorage.fresh(value.checkedAt, now())
    }

    fun restorePage(
        value: InspirationPage,
        query: InspirationQuery,
        owner: ProjectOwner,
        checkedAt: Double? = null
    ) {
        // Only a first page may seed an entry, and never over one already held.
        if (owner != this.owner || query.browseKey in entries || value.page != 1) return
        entries[query.browseKey] = Entry(
            value.items.toList(),
            value.page,
            value.total,
            value.hasMore,
            checkedAt != null,
            false,
            checkedAt
        )
    }

    fun storePage(
        value: InspirationPage,
        query: InspirationQuery,
        owner: ProjectOwner,
        offline: Boolean = false
    ): Entry? {
        if (owner != this.owner || value.page != query.page) return null
        val items = if (value.page == 1) {
            value.items.toList()
        } else {
            // For example, a stored page 2 accepts page 3 and appends to it; page 4, or a missing
            // entry, returns null and stores nothing.
            val previous = entries[query.browseKey] ?: return null
            if (previous.page + 1L != value.page.toLong()) {
                return null
            }
            // Append only items not already present from earlier pages
            val known = previous.items.mapTo(mutableSetOf(), InspirationItem::id)
            previous.items + value.items.filterNot { it.id in known }
        }
        val entry = Entry(
            items,
            value.page,
            value.total,
            value.hasMore,
            true,
            offline,
            now()
        )
        entries[query.browseKey] = entry
        return entry
    }

    fun finishPageAttempt(query: InspirationQuery, owner: ProjectOwner) {
        if (owner != this.owner) return
        // Keeps the items but marks the entry as attempted and offline, restamping checkedAt.
        entries[query.browseKey]?.let {
            entries[query.browseKey] = it.copy(
                refreshAttempted = true,
                isOffline = true,
                checkedAt = now()
            )
        }
    }

    fun requestRefresh(owner: ProjectOwner) {
        if (owner != this.owner) return
        // The tree itself stays, so it can still be shown while needsTreeRefresh is true; page
        // entries are dropped entirely.
        treeAttempted = false
        entries.clear()
    }
}
