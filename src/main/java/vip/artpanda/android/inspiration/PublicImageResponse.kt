/*
 * Carries a downloaded image's HTTP status, URL, optional MIME type and raw bytes.
 */
package vip.artpanda.android.inspiration

data class PublicImageResponse(val status: Int, val url: String, val mimeType: String?, val bytes: ByteArray)
