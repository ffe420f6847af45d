package vip.artpanda.android.support

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads picked images for upload and decodes received ones for display. */
class SupportImageFiles(private val resolver: ContentResolver) {
    /** Keeps a small enough JPEG, PNG or WebP as it is; anything else is re-encoded as JPEG. */
    suspend fun select(uri: Uri): SupportImageDraft = withContext(Dispatchers.Default) {
        val source = runCatching {
            resolver.openInputStream(uri)?.use { it.readNBytes(MAX_SOURCE_BYTES + 1) }
        }.getOrNull() ?: throw SupportImageFailure(SupportError.IMAGE_INVALID)
        if (source.size > MAX_SOURCE_BYTES) throw SupportImageFailure(SupportError.IMAGE_TOO_LARGE)
        // A type other than JPEG, PNG or WebP is re-encoded when the platform can decode it.
        val bounds = bounds(source)
        val bitmap = decode(source, bounds) ?: throw SupportImageFailure(SupportError.IMAGE_FORMAT)
        val (type, bytes) = if (
            bounds != null &&
            source.size <= SupportProtocol.MAX_UPLOAD_IMAGE_BYTES &&
            SupportProtocol.validImageSize(bounds.width, bounds.height)
        ) {
            bounds.type to source
        } else {
            "image/jpeg" to jpeg(bitmap)
        }
        SupportImageDraft(SupportImageSubmission(UUID.randomUUID().toString(), type, bytes).validate(), bitmap)
    }

    /** The bytes must be the image the message describes: same type and size. */
    suspend fun display(bytes: ByteArray, image: SupportImage): Bitmap = withContext(Dispatchers.Default) {
        val bounds = bounds(bytes)
        if (bounds == null || bounds.type != image.contentType || bounds.width != image.width || bounds.height != image.height) {
            throw SupportImageFailure(SupportError.IMAGE_INVALID)
        }
        decode(bytes, bounds) ?: throw SupportImageFailure(SupportError.IMAGE_INVALID)
    }

    /** The type comes from the file's signature, the size from its header. */
    private fun bounds(bytes: ByteArray): SupportImageBounds? {
        fun at(offset: Int, text: String) = bytes.size >= offset + text.length &&
            text.indices.all { bytes[offset + it] == text[it].code.toByte() }
        val type = when {
            at(0, "\u00FF\u00D8\u00FF") -> "image/jpeg"
            at(0, "\u0089PNG\r\n\u001A\n") -> "image/png"
            at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
            else -> return null
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return SupportImageBounds(type, options.outWidth, options.outHeight).takeIf { it.width > 0 && it.height > 0 }
    }

    private fun decode(bytes: ByteArray, bounds: SupportImageBounds?): Bitmap? {
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (bounds == null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
        val side = if (bounds != null) maxOf(bounds.width, bounds.height) else maxOf(size.outWidth, size.outHeight)
        var sample = 1
        while (side / sample > MAX_SIDE) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Lowers the quality, then the size, until the JPEG fits the upload limit. */
    private fun jpeg(source: Bitmap): ByteArray {
        var bitmap = source
        while (true) {
            for (quality in intArrayOf(90, 75, 60)) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() in 1..SupportProtocol.MAX_UPLOAD_IMAGE_BYTES) return out.toByteArray()
            }
            if (bitmap.width < 64 || bitmap.height < 64) throw SupportImageFailure(SupportError.IMAGE_TOO_LARGE)
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
        }
    }

    private companion object {
        const val MAX_SOURCE_BYTES = 32 * 1024 * 1024
        const val MAX_SIDE = 2048
    }
}
