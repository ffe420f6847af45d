/*
 * Describes one gallery page request, builds string keys from it, and validates it into query
 * parameters.
 */
package vip.artpanda.android.inspiration

data class InspirationQuery(
    val groupId: String? = null,
    val categoryId: String? = null,
    val search: String = "",
    val page: Int = 1,
    val pageSize: Int = 20,
) {
    val snapshotKey: String
        get() = "${"items"}|${groupId.orEmpty()}|${categoryId.orEmpty()}|$search|$page|$pageSize"

    /**
     * Trims search and resets the page, so " cat " on page 3 gives the same key as "cat" on page
     * 1.
     */
    val browseKey: String
        get() = copy(search = search.trim(), page = 1).snapshotKey

    fun parameters(): Map<String, String> {
        // The length limit applies to the untrimmed search. A blank search passes and is left out
        // of q below.
        if (page <= 0 || pageSize !in 1..100 ||
            groupId?.let(InspirationPolicy::validId) == false ||
            categoryId?.let(InspirationPolicy::validId) == false ||
            search.length > 128
        ) throw GalleryException(GalleryError.INVALID_QUERY)
        return linkedMapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        ).apply {
            groupId?.let { put("group_id", it) }
            categoryId?.let { put("category_id", it) }
            search.trim().takeIf(String::isNotEmpty)?.let { put("q", it) }
        }
    }
}
