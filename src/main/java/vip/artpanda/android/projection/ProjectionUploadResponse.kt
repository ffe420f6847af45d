/*
 * Result of an upload request: status code, raw body bytes and content type.
 */
package vip.artpanda.android.projection

public data class ProjectionUploadResponse(
    val status: Int,
    val bytes: ByteArray,
    val contentType: String,
)
