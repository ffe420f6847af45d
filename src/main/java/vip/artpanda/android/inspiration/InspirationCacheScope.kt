/*
 * Guards cache work for one owner: requireActive throws CancellationException when the session or
 * account is empty or the active owner differs, then calls the catalog's requireDirectory.
 */
package vip.artpanda.android.inspiration

import java.util.concurrent.CancellationException

import vip.artpanda.android.works.ProjectOwner

class InspirationCacheScope(
    val owner: ProjectOwner,
    val catalog: PublicCatalogDirectory,
    private val currentOwner: () -> ProjectOwner?
) {
    fun requireActive() {
        if (owner.session.isEmpty() ||
            owner.account.isEmpty() ||
            currentOwner() != owner
        ) {
            throw CancellationException("Gallery owner changed")
        }
        catalog.requireDirectory()
    }
}
