/*
 * Holds one serialized page of inspiration items and checks it against its query, rejecting pages
 * whose paging, counts, duplicate ids or filters disagree.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspirationPage(
    val items: List<InspirationItem>, val page: Int, @SerialName("page_size") val pageSize: Int,
    val total: Long,
) {
    /**
     * An empty page never has more; otherwise page 2, size 20, total 45 gives 40 < 45, so more
     * remain.
     */
    val hasMore: Boolean get() = items.isNotEmpty() && page.toLong() * pageSize < total
    fun validated(query: InspirationQuery): InspirationPage {
        query.parameters()
        galleryRequire(page == query.page && pageSize == query.pageSize && total >= 0 &&
            items.size <= total && items.size <= pageSize &&
            items.map(InspirationItem::id).toSet().size == items.size)
        items.forEach {
            it.validated()
            galleryRequire((query.groupId == null || query.groupId == it.groupId) &&
                (query.categoryId == null || query.categoryId == it.categoryId))
        }
        return this
    }
}
