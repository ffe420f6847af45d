/*
 * Removes the stored image at its revision from the cache passed in.
 */
package vip.artpanda.android.support

private class DropImage(private val image: SupportImage, private val revision: Long) : suspend (SupportImageCache) -> Unit { override suspend fun invoke(cache: SupportImageCache) { cache.remove(image, revision) } }
