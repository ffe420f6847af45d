/*
 * Builds a one-part multipart/form-data body carrying a JPEG as field file, filename blob.
 */
package vip.artpanda.android.projection

object ProjectionMultipart {
    fun body(jpeg: ByteArray, boundary: String): ByteArray {
        // The boundary must be 1 to 70 letters, digits or hyphens, or require throws
        // IllegalArgumentException.
        require(boundary.length in 1..70 && boundary.all {
            it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-'
        })
        val header = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()
        val footer = "\r\n--$boundary--\r\n".toByteArray()
        return header + jpeg + footer
    }
}
