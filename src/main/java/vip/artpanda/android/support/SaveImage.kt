/*
 * Saves the stored bytes for the image at its revision into the supplied cache.
 */
package vip.artpanda.android.support

private class SaveImage(private val image: SupportImage, private val revision: Long, private val bytes: ByteArray) : suspend (SupportImageCache) -> Unit { override suspend fun invoke(cache: SupportImageCache) { cache.save(image, revision, bytes) } }
