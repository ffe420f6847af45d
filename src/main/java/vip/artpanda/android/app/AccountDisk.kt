/*
 * Groups the five storage scopes one account works with (projects, projection draft and selection,
 * inspiration cache, generated artwork) into a single immutable value.
 */
package vip.artpanda.android.app

import vip.artpanda.android.inspiration.InspirationCacheScope
import vip.artpanda.android.projection.GeneratedArtworkStorage
import vip.artpanda.android.projection.ProjectionDraftStorage
import vip.artpanda.android.projection.ProjectionSelectionStorage
import vip.artpanda.android.works.ProjectStorageScope

internal data class AccountDisk(
    val works: ProjectStorageScope,
    val draft: ProjectionDraftStorage,
    val selected: ProjectionSelectionStorage,
    val gallery: InspirationCacheScope,
    val generated: GeneratedArtworkStorage,
)
