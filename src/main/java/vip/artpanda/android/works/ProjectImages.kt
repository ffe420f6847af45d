/*
 * Turns a picked image into white-backed JPEG bytes at quality 90, capped at 2048 pixels on the
 * longest side. selected copies a content URI into a temporary file on the io dispatcher, checking
 * cancellation, the storage scope and the caller's isCurrent test around each buffer, and
 * normalize(bytes) writes an array to a temporary file. Both pass the file to normalize(file),
 * which runs on the cpu dispatcher and decodes, rotates and scales through the companion's
 * decodeDetails. Temporary files are deleted in finally blocks and bitmaps are recycled as soon as
 * they are replaced. Failures become ProjectImageException with INVALID or ENCODING, while
 * cancellation passes through unchanged.
 */
package vip.artpanda.android.works

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * selected reads bytes only through openInput, which defaults to the resolver, so a replacement
 * function decides what data it reads.
 */
class ProjectImages(
    private val resolver: ContentResolver,
    private val temporaryRoot: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val cpu: CoroutineDispatcher = Dispatchers.Default,
    private val openInput: (Uri) -> InputStream? = { uri -> resolver.openInputStream(uri) }
) {
    suspend fun selected(
        uri: Uri,
        scope: ProjectStorageScope,
        isCurrent: () -> Boolean = { true }
    ): NormalizedProjectImage =
        withContext(io) {
            ensureCurrent(scope, isCurrent)
            // Only content URIs are accepted, and others fail before any temporary file exists.
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                throw ProjectImageException(ProjectImageError.INVALID)
            }
            Files.createDirectories(temporaryRoot.toPath())
            val temporary = Files.createTempFile(temporaryRoot.toPath(), "artpanda-import-", ".source").toFile()
            try {
                val input = openInput(uri) ?: throw ProjectImageException(ProjectImageError.INVALID)
                input.use { stream ->
                    java.io.FileOutputStream(temporary).use { output ->
                        val buffer = ByteArray(65536)
                        // Checking before each 64 KiB read stops a cancelled or superseded
                        // selection part way through the copy instead of after the whole stream.
                        while (true) {
                            ensureCurrent(scope, isCurrent)
                            val read = stream.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                ensureCurrent(scope, isCurrent)
                // The check after normalize drops a result whose selection changed while it was
                // decoding.
                normalize(temporary).also { ensureCurrent(scope, isCurrent) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: ProjectStorageException) {
                throw error
            } catch (error: ProjectImageException) {
                throw error
            } catch (error: Exception) {
                throw ProjectImageException(ProjectImageError.INVALID, error)
            } finally {
                // The copy is removed on success and on failure alike.
                Files.deleteIfExists(temporary.toPath())
            }
        }

    suspend fun normalize(bytes: ByteArray): NormalizedProjectImage = withContext(io) {
        ensureActive()
        // An empty array is rejected before anything touches the disk.
        if (bytes.isEmpty()) throw ProjectImageException(ProjectImageError.INVALID)
        Files.createDirectories(temporaryRoot.toPath())
        val temporary = Files.createTempFile(temporaryRoot.toPath(), "artpanda-normalize-", ".source").toFile()
        try {
            java.io.FileOutputStream(temporary).use { it.write(bytes) }
            ensureActive()
            normalize(temporary)
        } finally {
            Files.deleteIfExists(temporary.toPath())
        }
    }

    suspend fun normalize(file: File): NormalizedProjectImage = withContext(cpu) {
        // decode sits outside the try, so its failures propagate unchanged and there is no bitmap
        // for the finally block to recycle.
        val bitmap = decode(file, 2048)
        var opaque: Bitmap? = null
        try {
            ensureActive()
            // JPEG has no alpha channel, so the image is drawn over white and transparent pixels
            // come out white.
            opaque = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            Canvas(opaque).apply {
                drawColor(Color.WHITE)
                drawBitmap(bitmap, 0f, 0f, null)
            }
            val output = ByteArrayOutputStream()
            // compress returning false is treated as an encoding failure.
            if (!opaque.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw ProjectImageException(ProjectImageError.ENCODING)
            }
            ensureActive()
            NormalizedProjectImage(output.toByteArray(), opaque.width, opaque.height)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProjectImageException) {
            throw error
        } catch (error: Exception) {
            throw ProjectImageException(ProjectImageError.ENCODING, error)
        } catch (error: OutOfMemoryError) {
            throw ProjectImageException(ProjectImageError.ENCODING, error)
        } finally {
            // The JPEG bytes are already copied out, so both bitmaps can be released.
            bitmap.recycle()
            opaque?.recycle()
        }
    }

    private suspend fun ensureCurrent(
        scope: ProjectStorageScope,
        isCurrent: () -> Boolean
    ) {
        coroutineContext.ensureActive()
        scope.requireActive()
        // A superseded selection is reported as a CancellationException, so callers handle it the
        // same way as coroutine cancellation.
        if (!isCurrent()) throw CancellationException("Photo selection changed")
    }

    companion object {
        internal fun decode(file: File, maxPixels: Int): Bitmap = decodeDetails(file, maxPixels).bitmap

        internal fun decodeDetails(file: File, maxPixels: Int): DecodedProjectImage {
            // With NOFOLLOW_LINKS a symbolic link fails this test and is rejected rather than
            // followed.
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw ProjectImageException(ProjectImageError.INVALID)
            }
            return decodeDetails(maxPixels) {
                val input = Files.newInputStream(
                    file.toPath(),
                    LinkOption.NOFOLLOW_LINKS
                )
                if (input is java.io.BufferedInputStream) input else java.io.BufferedInputStream(input, 8192)
            }
        }

        /**
         * openInput is called up to three times, for bounds, pixels and EXIF, so it must return a
         * fresh stream from the start each time. Each stream is closed by use.
         */
        internal fun decodeDetails(maxPixels: Int, openInput: () -> InputStream): DecodedProjectImage {
            // A limit of zero would keep the doubling loop's condition true forever, so the limit
            // is raised to at least 1.
            val limit = maxPixels.coerceAtLeast(1)
            // Bitmap still owned here, recycled if decoding fails part way
            var allocated: Bitmap? = null
            try {
                try {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    openInput().use { BitmapFactory.decodeStream(it, null, bounds) }
                    // A bounds-only decode allocates no pixels, and a non-positive size means the
                    // data is not a decodable image.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw ProjectImageException(ProjectImageError.INVALID)
                    }
                    val longestSide = max(bounds.outWidth, bounds.outHeight)
                    // Largest power-of-two subsample that keeps the longest side at or above the limit
                    var sample = 1
                    // For a longest side of 5000 and a limit of 2048, 5000/2=2500 is at least
                    // 2048, so sample becomes 2, while 5000/4=1250 is below 2048, so the loop
                    // stops.
                    while (longestSide / (sample.toLong() * 2) >= limit) sample *= 2
                    val decoded = openInput().use { stream ->
                        BitmapFactory.decodeStream(
                            stream,
                            null,
                            BitmapFactory.Options().apply {
                                inSampleSize = sample
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                            }
                        )
                    } ?: throw ProjectImageException(ProjectImageError.INVALID)
                    allocated = decoded
                    // Unreadable EXIF data falls back to normal orientation instead of failing the
                    // decode.
                    val orientation = runCatching {
                        openInput().use { input ->
                            ExifInterface(input).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            )
                        }
                    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                    val transform = Matrix()
                    // Normal, undefined and any other values leave the identity matrix in place.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90f)
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1f, 1f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1f, -1f)
                        // Transpose is a 90-degree rotation followed by a horizontal mirror, and
                        // transverse does the same with -90 degrees.
                        ExifInterface.ORIENTATION_TRANSPOSE -> transform.apply {
                            setRotate(90f)
                            postScale(-1f, 1f)
                        }
                        ExifInterface.ORIENTATION_TRANSVERSE -> transform.apply {
                            setRotate(-90f)
                            postScale(-1f, 1f)
                        }
                    }
                    // With an identity matrix createBitmap may return the same bitmap, which is
                    // why the next line compares before recycling.
                    val oriented = Bitmap.createBitmap(
                        decoded,
                        0,
                        0,
                        decoded.width,
                        decoded.height,
                        transform,
                        true
                    )
                    if (oriented != decoded) decoded.recycle()
                    allocated = oriented
                    // A 2500x1875 bitmap gives scale 2048/2500=0.8192, which yields 2048x1536.
                    val scale = min(1.0, limit.toDouble() / max(oriented.width, oriented.height))
                    val scaled = if (scale < 1.0) {
                        Bitmap.createScaledBitmap(
                            oriented,
                            max(1, (oriented.width * scale).roundToInt()),
                            max(1, (oriented.height * scale).roundToInt()),
                            true
                        )
                    } else {
                        oriented
                    }
                    if (scaled != oriented) oriented.recycle()
                    // The scaled bitmap now belongs to the caller, so clearing this stops the
                    // outer catch from recycling it.
                    allocated = null
                    val swaps = orientation in setOf(
                        ExifInterface.ORIENTATION_ROTATE_90,
                        ExifInterface.ORIENTATION_ROTATE_270,
                        ExifInterface.ORIENTATION_TRANSPOSE,
                        ExifInterface.ORIENTATION_TRANSVERSE
                    )
                    // The reported size is the full-resolution source size, not the scaled
                    // bitmap's size. It is swapped for quarter turns, so a 4000x3000 image with
                    // ROTATE_90 reports 3000x4000.
                    return DecodedProjectImage(
                        scaled,
                        if (swaps) bounds.outHeight else bounds.outWidth,
                        if (swaps) bounds.outWidth else bounds.outHeight
                    )
                } catch (error: ProjectImageException) {
                    throw error
                } catch (error: Exception) {
                    throw ProjectImageException(ProjectImageError.INVALID, error)
                } catch (error: OutOfMemoryError) {
                    throw ProjectImageException(ProjectImageError.INVALID, error)
                }
            } catch (error: Throwable) {
                allocated?.recycle()
                throw error
            }
        }
    }
}
