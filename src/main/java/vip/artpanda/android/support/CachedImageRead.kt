/*
 * Binds an image and revision, then reads their cached bytes, or null, from the passed cache.
 */
package vip.artpanda.android.support

private class CachedImageRead(
    private val image: SupportImage,
    private val revision: Long,
) {
    suspend operator fun invoke(
        cache: SupportImageCache,
    ): ByteArray? {
        return cache.read(image, revision)
    }
}
