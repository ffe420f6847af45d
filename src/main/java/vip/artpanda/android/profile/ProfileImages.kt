/*
 * Turns a picked content URI into an upright bitmap whose longest side is at most 1024 px,
 * compresses bitmaps to JPEG, and decodes or downloads avatar bytes. Both reading paths, selected
 * and remote, cap input at 8 MiB by asking for one byte more than the limit and rejecting anything
 * that reaches it. A picked image is decoded twice: first for its bounds only, then subsampled by
 * a power of two, and the final scale and EXIF rotation are applied together through one matrix.
 * Stream and network work runs on the IO dispatcher, JPEG compression on Default.
 */
package vip.artpanda.android.profile

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Avatar images: the one picked for an edit, its JPEG upload, and downloads of avatar URLs. */
class ProfileImages(
    private val resolver: ContentResolver,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /** Reads a picked image, turned upright by its EXIF orientation and cut down to 1024 px. */
    suspend fun selected(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        // Reading one byte past the limit separates an oversized image from one exactly at the
        // limit without loading the rest; a null stream from the resolver becomes an IOException.
        val bytes = resolver.openInputStream(uri)?.use { it.readNBytes(MAX_BYTES + 1) }
            ?: throw IOException("Image can't be opened")
        if (bytes.size > MAX_BYTES) throw IOException("Image is too large")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; if the
        // bytes can't be decoded they are -1, and the loop below then leaves sample at 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles sample until the longest side divided by it is at most 2048, twice MAX_SIDE;
        // e.g. 6000 px: 6000/1 and 6000/2 = 3000 exceed 2048, 6000/4 = 1500 doesn't, so sample is
        // 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Image can't be decoded")
        val matrix = Matrix()
        // The scale comes from the decoded size, not the bounds: in the 6000 px example 1024/1500
        // ≈ 0.683; images already within 1024 px get scale ≥ 1 and are never enlarged.
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        if (scale < 1f) matrix.postScale(scale, scale)
        // EXIF is read from the original bytes because the decoded bitmap carries none;
        // rotationDegrees is 0, 90, 180 or 270.
        val degrees = ExifInterface(bytes.inputStream()).rotationDegrees
        if (degrees != 0) matrix.postRotate(degrees.toFloat())
        // An identity matrix returns the decoded bitmap without a second allocation; otherwise
        // scale and rotation are applied in one filtered pass.
        if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }

    /**
     * Encodes at quality 90 into memory; the returned array is the whole JPEG file.
     */
    suspend fun jpeg(bitmap: Bitmap): ByteArray = withContext(Dispatchers.Default) {
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Unlike selected, this decode has no size cap or sampling and runs on the caller's thread;
     * BitmapFactory's null result becomes an IOException.
     */
    fun decode(bytes: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Avatar can't be decoded")

    /** Downloads an avatar, at most what the local avatar cache keeps. */
    suspend fun remote(url: String): ByteArray = withContext(Dispatchers.IO) {
        // execute() blocks, hence the IO dispatcher; use closes the response on every path,
        // including the throws below.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Avatar download failed: HTTP ${response.code}")
            val source = response.body?.source() ?: throw IOException("Avatar download is empty")
            // Buffers until MAX_BYTES + 1 bytes are present or the body ends, so a buffer above
            // the limit means the body is over 8 MiB, and a shorter buffer holds the whole body.
            source.request(MAX_BYTES + 1L)
            if (source.buffer.size > MAX_BYTES) throw IOException("Avatar is too large")
            source.buffer.readByteArray()
        }
    }

    private companion object {
        /**
         * 8 MiB, the cap both for a picked image and for a downloaded avatar.
         */
        const val MAX_BYTES = 8 * 1024 * 1024
        /**
         * Longest side after scaling; subsampling aims for twice this value.
         */
        const val MAX_SIDE = 1024
    }
}
