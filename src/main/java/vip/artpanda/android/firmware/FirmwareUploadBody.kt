/*
 * Streams a firmware image as a one-part multipart/form-data body under the field name file. The
 * bytes are wrapped in a boundary prefix and a closing suffix, both prebuilt, so the exact length
 * is known in advance. writeTo sends the prefix, then the image in chunks, then the suffix, and
 * reports the running fraction after each piece. That fraction stays below 1 until the sink is
 * flushed, and then 1.0 is reported. The body can be written only once.
 */
package vip.artpanda.android.firmware

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class FirmwareUploadBody(
    private val bytes: ByteArray,
    boundary: String,
    private val progress: (Double) -> Unit
) : RequestBody() {
    private val type = "multipart/form-data; boundary=$boundary".toMediaType()
    private val prefix = (
        "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"HCFOTA.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        ).toByteArray(Charsets.US_ASCII)
    private val suffix = "\r\n--$boundary--\r\n".toByteArray(Charsets.US_ASCII)
    private val written = AtomicBoolean(false)

    override fun contentType(): MediaType = type

    /**
     * For example, a 150-byte prefix, a 1000-byte image and a 40-byte suffix give 1190.
     */
    override fun contentLength(): Long = prefix.size.toLong() + bytes.size + suffix.size

    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        // A second call throws instead of resending, which matches isOneShot.
        if (!written.compareAndSet(false, true)) {
            throw IOException("Firmware upload cannot be repeated")
        }
        val sent = Ref.LongRef()
        sink.writeSegment(sent, prefix, 0, prefix.size)
        var offset = 0
        while (offset < bytes.size) {
            // A 20000-byte image goes out as 8192, 8192 and 3616 bytes.
            val count = minOf(8_192, bytes.size - offset)
            sink.writeSegment(sent, bytes, offset, count)
            offset += count
        }
        sink.writeSegment(sent, suffix, 0, suffix.size)
        sink.flush()
        progress(1.0)
    }

    private fun BufferedSink.writeSegment(
        sent: Ref.LongRef,
        value: ByteArray,
        offset: Int,
        count: Int
    ) {
        write(value, offset, count)
        sent.element += count
        // The cap keeps 1.0 reserved for after the flush.
        progress((sent.element.toDouble() / contentLength()).coerceAtMost(0.999_999))
    }
}
