/*
 * Turns a cached inspiration image into a local project on the io dispatcher. It gets the file
 * from the cache, reads it up to a size cap, checks it with the validator, normalizes it and hands
 * it to the library. Between these steps it checks for coroutine cancellation and calls
 * requireOwner, which stops the import if the cache scope and library storage no longer share an
 * owner or either becomes inactive.
 */
package vip.artpanda.android.inspiration

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vip.artpanda.android.works.LocalProjectLibrary
import vip.artpanda.android.works.NormalizedProjectImage
import vip.artpanda.android.works.ProjectItem

class InspirationImporter(
    private val cache: InspirationImageCache,
    private val scope: InspirationCacheScope,
    private val library: LocalProjectLibrary,
    private val normalize: suspend (ByteArray) -> NormalizedProjectImage,
    private val validator: InspirationImageValidator = AndroidInspirationImageValidator,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private fun requireOwner() {
        // On the JVM, kotlinx's CancellationException is this same class, so an owner change ends
        // the coroutine as a cancellation rather than as a failure.
        if (scope.owner != library.storage.owner) throw CancellationException("Artwork owner changed")
        scope.requireActive()
        library.storage.requireActive()
    }

    // Ownership and cancellation are re-checked after every suspension point.
    suspend fun importArtwork(item: InspirationItem): ProjectItem = withContext(io) {
        currentCoroutineContext().ensureActive()
        requireOwner()
        item.validated()
        val file = cache.file(item, scope)
        currentCoroutineContext().ensureActive()
        requireOwner()
        // A null result from the capped read is reported as an invalid image.
        val bytes = readCatalogFile(file, InspirationPolicy.MAX_IMAGE_BYTES)
            ?: throw GalleryException(GalleryError.INVALID_IMAGE)
        if (!validator.valid(bytes, item)) throw GalleryException(GalleryError.INVALID_IMAGE)
        val image = normalize(bytes)
        currentCoroutineContext().ensureActive()
        requireOwner()
        // The checks run again after the library call, so a cancellation or owner change during it
        // throws instead of returning the item.
        library.importCatalog(image, item.title, item.categoryName, item.localCatalogId).also {
            currentCoroutineContext().ensureActive()
            requireOwner()
        }
    }
}
