/*
 * Describes projection artwork as an optional single filename plus layers, built only through
 * create, which checks every filename with ProjectStoragePolicy.
 */
package vip.artpanda.android.projection

import java.util.Collections
import vip.artpanda.android.works.ProjectStoragePolicy

/**
 * Keeps copy private like the constructor, so copies cannot skip the filename checks.
 */
@ConsistentCopyVisibility
data class ProjectionArtworkSource private constructor(
    val localFilename: String?,
    val layers: List<ProjectionArtworkLayer>
) {
    val hasArtwork: Boolean get() = localFilename != null || layers.isNotEmpty()

    companion object {
        val empty = create()

        fun create(
            localFilename: String? = null,
            layers: List<ProjectionArtworkLayer> = emptyList()
        ): ProjectionArtworkSource {
            require(localFilename == null || ProjectStoragePolicy.artworkFilename(localFilename))
            require(layers.all { it.localFilename == null || ProjectStoragePolicy.artworkFilename(it.localFilename) })
            // toList copies the caller's list before wrapping, so later changes to that list are
            // not seen here.
            return ProjectionArtworkSource(localFilename, Collections.unmodifiableList(layers.toList()))
        }
    }
}
