/*
 * Suspending download of a public image by URL that can throw GalleryException.
 */
package vip.artpanda.android.inspiration

interface InspirationImageTransport {
    @Throws(GalleryException::class)
    suspend fun download(url: String): PublicImageResponse
}
