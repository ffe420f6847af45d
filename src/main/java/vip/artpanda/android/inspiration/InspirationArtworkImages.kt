/*
 * Looks up an item's original file through InspirationImageCache, decodes it to a bounded size and
 * memoizes the Bitmap in a cache weighted by allocation bytes. The InspirationCacheScope must stay
 * active: it is checked before the lookup, inside decode and after the result returns. close shuts
 * the decode cache.
 */
package vip.artpanda.android.inspiration

import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vip.artpanda.android.works.ArtworkDecodeCache
import vip.artpanda.android.works.ProjectImages

/**
 * 灵感图的图像访问器：从原图缓存取得文件，并缓存按目标尺寸解码的 Bitmap。
 */
class InspirationArtworkImages(
    parent: CoroutineScope,
    private val originals: InspirationImageCache,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val decode: suspend (File, Int) -> Bitmap = { file, pixels -> ProjectImages.decode(file, pixels) },
) : Closeable {

    // Modification time and length are part of the key, so a file rewritten at the same path
    // decodes again instead of reusing an old bitmap.
    private data class Key(
        val path: String,
        val modified: Long,
        val bytes: Long,
        val size: Int,
    )

    private val cache = ArtworkDecodeCache<Key, Bitmap>(
        parent = parent,
        dispatcher = dispatcher,
        sizeOf = Bitmap::getAllocationByteCount,
    )

    /** 按文件路径、修改时间、文件大小与目标尺寸缓存解码结果。 */
    suspend fun image(
        item: InspirationItem,
        scope: InspirationCacheScope,
        maxPixels: Int = 1_600,
    ): Bitmap = withContext(dispatcher) {
        currentCoroutineContext().ensureActive()
        scope.requireActive()
        val file = originals.file(item, scope)
        /**
         * Non-positive sizes are clamped, so maxPixels 0 or -5 decodes at 1.
         */
        val pixels = maxPixels.coerceAtLeast(1)
        val key = Key(file.absolutePath, file.lastModified(), file.length(), pixels)
        cache.get(
            key = key,
            decode = {
                // 解码前确认缓存目录仍然可用。
                scope.catalog.requireDirectory()
                decode(file, pixels)
            },
        ).also {
            // Checked again after the cache returns, because cancellation or scope shutdown may
            // happen while decoding runs.
            currentCoroutineContext().ensureActive()
            scope.requireActive()
        }
    }

    override fun close() = cache.close()
}
