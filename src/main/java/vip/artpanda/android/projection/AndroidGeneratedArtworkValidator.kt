/*
 * Checks whether a file or a byte array holds an image Android can decode, returning false instead
 * of throwing on any failure. validFile reads only the header bounds from a regular file that is
 * not a symbolic link. valid also reads the bounds first, then does a real decode at reduced size
 * to prove the pixel data decodes.
 */
package vip.artpanda.android.projection

import android.graphics.BitmapFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlin.math.max

object AndroidGeneratedArtworkValidator : GeneratedArtworkValidator {
    override fun validFile(file: File): Boolean {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return false
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
        // outHeight; if the header cannot be read they stay non-positive, so the check below
        // fails.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        return try {
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use {
                BitmapFactory.decodeStream(it, null, options)
            }
            options.outWidth > 0 && options.outHeight > 0
        } catch (_: Exception) { false }
    }
    override fun valid(bytes: ByteArray): Boolean {
        // Reject empty input and anything over 24 MiB.
        if (bytes.isEmpty() || bytes.size > 25165824) return false
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
            // Downsample so the trial decode stays small.
            var sample = 1
            // Doubles sample while the longest side halved again stays at least 16; for a 1000x600
            // image the sample ends at 32, decoding about 31x18 pixels, and toLong keeps sample*2
            // from overflowing.
            while (max(bounds.outWidth, bounds.outHeight) / (sample.toLong() * 2) >= 16) {
                sample *= 2
            }
            val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
            // A null result means the full data failed to decode even though the header looked
            // valid.
            frame ?: return false
            // The bitmap is only proof of decodability, so its pixel memory is released at once.
            frame.recycle()
            true
        } catch (_: Exception) {
            false
        } catch (_: OutOfMemoryError) {
            false
        }
    }
}
