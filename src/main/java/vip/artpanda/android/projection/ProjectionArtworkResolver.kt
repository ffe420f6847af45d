/*
 * Resolves a projection selection into the artwork layers that can actually be shown. A local
 * filename is kept only if it is non-empty, passes the storage filename policy and the existence
 * check. Remote addresses are kept only when they agree with the latest address. The result is a
 * color layer and a line-art layer, in that order, when either has a source; if neither has one, a
 * single fallback layer is built from the latest address.
 */
package vip.artpanda.android.projection

import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vip.artpanda.android.works.ProjectStoragePolicy
import vip.artpanda.android.works.ProjectStorageScope

object ProjectionArtworkResolver {
    suspend fun resolve(
        selection: ProjectionArtworkSelection,
        storage: ProjectStorageScope,
        io: CoroutineDispatcher = Dispatchers.IO
    ): ProjectionResolvedArtwork = withContext(io) {
        // Cancellation and the storage scope are checked before any disk lookup and again after
        // it, so a change that happens while files are being checked is not missed.
        currentCoroutineContext().ensureActive()
        storage.requireActive()
        // The predicate looks for a regular file without following symbolic links, so a link with
        // an artwork name is treated as missing.
        val resolved = resolve(selection) { filename ->
            ProjectStoragePolicy.artworkFilename(filename) &&
                Files.isRegularFile(storage.imageFile(filename).toPath(), LinkOption.NOFOLLOW_LINKS)
        }
        storage.requireActive()
        currentCoroutineContext().ensureActive()
        resolved
    }

    /**
     * An empty name returns null without calling `exists`, and the policy check runs before
     * `exists`, so the disk is only touched for acceptable names.
     */
    private fun resolveLocal(exists: (String) -> Boolean, filename: String): String? =
        filename.takeIf { it.isNotEmpty() && ProjectStoragePolicy.artworkFilename(it) && exists(it) }

    internal fun resolve(
        selection: ProjectionArtworkSelection,
        exists: (String) -> Boolean
    ): ProjectionResolvedArtwork {
        val localColor = resolveLocal(exists, selection.localColorFilename)
        val localLineArt = resolveLocal(exists, selection.localLineArtFilename)
        // Remote addresses are only trusted when the latest address is empty or one of them.
        val validLatest = listOf(selection.colorAddress, selection.lineArtAddress)
            .filter { it.isNotEmpty() }
            .let { addresses -> selection.latestAddress.isEmpty() || selection.latestAddress in addresses }
        val layers = mutableListOf<ProjectionArtworkLayer>()
        // If validLatest is false, neither address is used. For example, with latest "a", color
        // "b" and line art "c", only local files can produce layers.
        val color = if (validLatest) selection.colorAddress else null
        // An empty address fails `validAddress` and gives null, so an empty colorAddress adds no
        // remote source.
        val colorValid = color?.let(ProjectionArtworkSelection.Companion::validAddress)
        if (localColor != null || colorValid != null) {
            layers += ProjectionArtworkLayer(ProjectionLayerKind.COLOR, localColor, colorValid)
        }
        val lineArt = if (validLatest) selection.lineArtAddress else null
        val lineArtValid = lineArt?.let(ProjectionArtworkSelection.Companion::validAddress)
        if (localLineArt != null || lineArtValid != null) {
            layers += ProjectionArtworkLayer(ProjectionLayerKind.LINE_ART, localLineArt, lineArtValid)
        }
        // The fallback layer uses the selected kind with no local file, and is added only when no
        // color or line-art layer was built.
        if (layers.isEmpty()) {
            ProjectionArtworkSelection.validAddress(selection.latestAddress)?.let {
                layers += ProjectionArtworkLayer(selection.selectedKind, null, it)
            }
        }
        // `localFilename` is resolved separately from the layers. The layer list is copied before
        // wrapping, so later edits to `layers` cannot reach callers.
        return ProjectionResolvedArtwork(
            selection = selection.ensuringVisibleLayer(layers),
            localFilename = resolveLocal(exists, selection.localFilename),
            layers = Collections.unmodifiableList(layers.toList())
        )
    }
}
