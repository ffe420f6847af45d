/*
 * Suspend contract for the inspiration data source: cached snapshots of the tree and pages,
 * fetches through categories and items, saves writing results back, and snapshot invalidation.
 */
package vip.artpanda.android.inspiration

interface InspirationCatalog {
    suspend fun cachedTree(): PublicCatalogSnapshot<InspirationTree>?
    suspend fun cachedPage(
        query: InspirationQuery
    ): PublicCatalogSnapshot<InspirationPage>?
    suspend fun categories(): InspirationTree
    suspend fun items(query: InspirationQuery): InspirationPage
    suspend fun saveTree(tree: InspirationTree)
    suspend fun savePage(
        page: InspirationPage,
        query: InspirationQuery
    )
    suspend fun invalidateSnapshots()
}
