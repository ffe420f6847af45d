/*
 * Serves inspiration categories and item pages for one account session, fetching live data through
 * the session repository and reading or writing cached snapshots in the image cache under a single
 * scope. Every public method runs inside owned, so cancellation and scope activity are checked
 * both before and after the work. Snapshots pass through validated on both read and write. The
 * category tree always uses the key "categories", while each page uses its query's snapshotKey.
 */
package vip.artpanda.android.inspiration

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.SessionRepository

class SessionInspirationCatalog(
    private val sessions: SessionRepository,
    private val session: AccountSession,
    private val images: InspirationImageCache,
    private val scope: InspirationCacheScope,
) : InspirationCatalog {
    init {
        // The cache scope must belong to this exact session and account.
        require(session.id == scope.owner.session && session.accountId == scope.owner.account)
    }

    override suspend fun categories(): InspirationTree = owned {
        sessions.inspirationCategories(session)
    }

    override suspend fun items(query: InspirationQuery): InspirationPage = owned {
        sessions.inspirationItems(session, query)
    }

    override suspend fun cachedTree(): PublicCatalogSnapshot<InspirationTree>? = owned {
        // A null snapshot (nothing cached) is returned as is; otherwise also validates the stored
        // value but still returns the snapshot itself.
        images.snapshot(
            InspirationTree.serializer(),
            "categories",
            scope,
        )?.also { snapshot -> snapshot.value.validated() }
    }

    override suspend fun cachedPage(
        query: InspirationQuery,
    ): PublicCatalogSnapshot<InspirationPage>? = owned {
        query.parameters()
        images.snapshot(
            InspirationPage.serializer(),
            query.snapshotKey,
            scope,
        )?.also { snapshot -> snapshot.value.validated(query) }
    }

    override suspend fun saveTree(
        tree: InspirationTree,
    ): Unit = owned {
        // The value returned by validated is what gets stored, not the raw argument.
        images.saveSnapshot(
            value = tree.validated(),
            serializer = InspirationTree.serializer(),
            key = "categories",
            scope = scope,
        )
    }

    override suspend fun savePage(
        page: InspirationPage,
        query: InspirationQuery,
    ): Unit = owned {
        images.saveSnapshot(
            value = page.validated(query),
            serializer = InspirationPage.serializer(),
            key = query.snapshotKey,
            scope = scope,
        )
    }

    /**
     * Clearing also goes through owned, so it cannot run against an inactive scope.
     */
    override suspend fun invalidateSnapshots(): Unit = owned {
        images.invalidateSnapshots(scope)
    }

    // Runs the block only while both the coroutine and the cache scope are active, and rechecks afterwards.
    private suspend fun <T> owned(block: suspend () -> T): T {
        coroutineContext.ensureActive()
        scope.requireActive()
        val result = block()
        // If cancellation arrives while the block is suspended, ensureActive throws here, so a
        // finished result is dropped rather than returned.
        coroutineContext.ensureActive()
        scope.requireActive()
        return result
    }
}
