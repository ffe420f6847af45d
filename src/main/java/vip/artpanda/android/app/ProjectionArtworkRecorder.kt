/*
 * Turns a projected artwork source into sets of local filenames and remote addresses, then records
 * them in the runtime library with the current date.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionArtworkSource
import vip.artpanda.android.works.ProjectDate

/** Records the local files and remote addresses of a projected artwork in the library. */
internal class ProjectionArtworkRecorder(private val runtime: AccountAppRuntime) :
    suspend (ProjectionArtworkSource) -> Unit {
    override suspend fun invoke(source: ProjectionArtworkSource) {
        // A top-level local filename wins; otherwise each layer's local filename is collected,
        // deduplicated.
        val file = source.localFilename?.let { setOf(it) }
            ?: source.layers.mapNotNull { it.localFilename }.toSet()
        // Remote addresses count only without a top-level file.
        val remote = if (source.localFilename != null) {
            emptySet()
        } else {
            source.layers.mapNotNull { it.remoteAddress }.toSet()
        }
        runtime.library.recordProjection(file, remote, ProjectDate.now())
    }
}
