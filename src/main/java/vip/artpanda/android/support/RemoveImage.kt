/*
 * Deletes the stored image at its revision from whichever cache is passed in.
 */
package vip.artpanda.android.support

private class RemoveImage(private val image: SupportImage, private val revision: Long) : suspend (SupportImageCache) -> Unit { override suspend fun invoke(cache: SupportImageCache) { cache.remove(image, revision) } }
