/*
 * Holds the gallery's owner, query, loaded groups and items, paging counters and loading, offline
 * and failure flags as one immutable value, with children derived from groups and the query's
 * group id.
 */
package vip.artpanda.android.inspiration

import vip.artpanda.android.works.ProjectOwner

/**
 * Only owner lacks a default, so a new state starts with a default query, nothing loaded, page
 * zero and no failure.
 */
data class InspirationGalleryState(
    val owner: ProjectOwner,
    val query: InspirationQuery = InspirationQuery(),
    val groups: List<InspirationGroup> = emptyList(),
    val items: List<InspirationItem> = emptyList(),
    val page: Int = 0,
    val total: Long = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val offline: Boolean = false,
    val failure: String? = null
) {
    // Categories of the group selected in the query, empty when no group matches.
    val children: List<InspirationCategory>
        get() = groups.firstOrNull { it.id == query.groupId }?.children ?: emptyList()
}
