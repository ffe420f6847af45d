/*
 * Builds an AccountDisk for one owner under a root directory. It bundles project, draft,
 * selection, inspiration-cache and generated-artwork storage. Each storage receives the ticket's
 * current accessor as a function reference, so it can read the runtime owner when it runs rather
 * than a value fixed at capture.
 */
package vip.artpanda.android.app

import java.io.File

import kotlinx.coroutines.CoroutineScope

import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.inspiration.InspirationCacheScope
import vip.artpanda.android.inspiration.PublicCatalogDirectory
import vip.artpanda.android.projection.GeneratedArtworkStorage
import vip.artpanda.android.projection.ProjectionDraftStorage
import vip.artpanda.android.projection.ProjectionSelectionStorage
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope

/** Opens the account storage for the given owner. */
internal class OpenDisk(
    private val root: File,
    private val owner: ProjectOwner,
    private val ticket: RuntimeOwner,
    private val services: ArtpandaApplication,
) : suspend (CoroutineScope) -> AccountDisk {
    override suspend fun invoke(scope: CoroutineScope): AccountDisk {
        // Kept in a local so that generated-artwork storage is captured from this same project
        // storage instance.
        val works = ProjectStorageScope.capture(root, owner, ticket::current)
        return AccountDisk(
            works,
            ProjectionDraftStorage.capture(root, owner, ticket::current),
            ProjectionSelectionStorage.capture(root, owner, ticket::current),
            InspirationCacheScope(
                owner,
                PublicCatalogDirectory.open(services.cacheDir, "https://api.catalog.example/api/v1/"),
                ticket::current,
            ),
            GeneratedArtworkStorage.capture(works),
        )
    }
}
