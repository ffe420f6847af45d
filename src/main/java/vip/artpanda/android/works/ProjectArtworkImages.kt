/*
 * Decodes project artwork files into bitmaps on the given dispatcher and shares the results
 * through a cache sized by each bitmap's allocation bytes. Each request first checks the filename
 * policy and resolves the file through the storage scope. It then keys the decode by owner,
 * absolute path, size, modification time and length. Scope and coroutine activity are checked
 * again before, during and after decoding.
 */
package vip.artpanda.android.works

import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ProjectArtworkImages(
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val decode: suspend (File, Int) -> Bitmap = { file, size ->
        ProjectImages.decode(file, size)
    },
) : Closeable {

    // Modification time and length are part of the key, so a rewritten file misses the old entry
    // instead of getting a stale bitmap.
    internal data class Key(
        val owner: ProjectOwner,
        val path: String,
        val size: Int,
        val modified: Long,
        val bytes: Long,
    )

    internal val cache = ArtworkDecodeCache<Key, Bitmap>(
        parent = parent,
        dispatcher = dispatcher,
        sizeOf = Bitmap::getAllocationByteCount,
    )

    suspend fun image(scope: ProjectStorageScope, filename: String, maxPixels: Int = 1400): Bitmap =
        withContext(dispatcher) {
            currentCoroutineContext().ensureActive()
            scope.requireActive()
            if (!ProjectStoragePolicy.artworkFilename(filename)) throw ProjectImageException(ProjectImageError.INVALID)
            val file = scope.imageFile(filename)
            /**
             * Symbolic links are not followed, so a link is rejected as INVALID even when its
             * target is a regular file.
             */
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw ProjectImageException(ProjectImageError.INVALID)
            /**
             * A non-positive maxPixels, such as 0 or -5, becomes 1.
             */
            val size = maxPixels.coerceAtLeast(1)
            val key = Key(scope.owner, file.absolutePath, size, file.lastModified(), file.length())
            cache.get(key) {
                scope.requireActive()
                decode(file, size).also { scope.requireActive(); currentCoroutineContext().ensureActive() }
            }.also { scope.requireActive(); currentCoroutineContext().ensureActive() }
        }

    override fun close() = cache.close()
}
