/*
 * Exposes one cached inspiration image as a photo export source, bound to that single file and to
 * the cache scope's active state. prepare gets the file through the cache, rechecks coroutine and
 * scope activity, then wraps scope and item with the file name; imageFile later resolves only that
 * name against the scope's catalog.
 */
package vip.artpanda.android.inspiration

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.works.PhotoExportError
import vip.artpanda.android.works.PhotoExportException
import vip.artpanda.android.works.PhotoExportSource
import vip.artpanda.android.works.PhotoSourceScope
import vip.artpanda.android.works.ProjectOwner

class InspirationPhotoSource(
    private val scope: InspirationCacheScope,
    private val item: InspirationItem
) : PhotoSourceScope {
    override val owner: ProjectOwner get() = scope.owner
    override fun requireActive() = scope.requireActive()
    @Throws(PhotoExportException::class)
    override fun imageFile(name: String): File {
        requireActive()
        // Any other name is refused, so only this item's cached image can be opened.
        if (name != InspirationImageCache.filename(item)) throw PhotoExportException(
            PhotoExportError.INVALID_IMAGE
        )
        return scope.catalog.file(name)
    }
    companion object {
        suspend fun prepare(
            item: InspirationItem, scope: InspirationCacheScope,
            cache: InspirationImageCache
        ): PhotoExportSource {
            val file = cache.file(item, scope)
            currentCoroutineContext().ensureActive()
            scope.requireActive()
            return PhotoExportSource(InspirationPhotoSource(scope, item), file.name)
        }
    }
}
