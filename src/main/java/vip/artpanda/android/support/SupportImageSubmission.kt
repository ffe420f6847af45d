package vip.artpanda.android.support

/**
 * One image upload: the client_request_id (also the multipart boundary), the content type (a key
 * of SupportProtocol.IMAGE_FORMATS) and the encoded bytes, at most MAX_UPLOAD_IMAGE_BYTES.
 */
class SupportImageSubmission(
    val requestId: String,
    val contentType: String,
    val bytes: ByteArray,
) {
    fun validate(): SupportImageSubmission {
        require(SupportProtocol.validId(requestId) && SupportProtocol.IMAGE_FORMATS.containsKey(contentType))
        require(bytes.size in 1..SupportProtocol.MAX_UPLOAD_IMAGE_BYTES)
        return this
    }
}
