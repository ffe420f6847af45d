/*
 * Decides whether downloaded image bytes match what an item records. Byte count, decoded bounds
 * and pixel total are checked first, a container check requires one frame, then a downsampled
 * decode proves the image is readable; any exception or out-of-memory error yields false.
 */
package vip.artpanda.android.inspiration

import android.graphics.BitmapFactory
import kotlin.math.max

object AndroidInspirationImageValidator : InspirationImageValidator {
    override fun valid(bytes: ByteArray, item: InspirationItem): Boolean {
        // Reject empty payloads and anything above 8 MiB.
        if (bytes.isEmpty() || bytes.size > InspirationPolicy.MAX_IMAGE_BYTES) return false
        val expected = item.imageSize
        // A missing recorded size fails too, so the bytes must match the item's byte count
        // exactly.
        if (expected == null || bytes.size != expected) return false
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
            if (bounds.outWidth != item.imageWidth || bounds.outHeight != item.imageHeight) return false
            if (bounds.outWidth.toLong() * bounds.outHeight.toLong() > InspirationPolicy.MAX_PIXELS) return false
            if (!InspirationImageContainer.singleFrame(bytes, bounds.outMimeType.orEmpty())) return false
            // Largest power-of-two sample size that still keeps the longer edge at 16 px or more.
            var sample = 1
            // For a 1000×600 image the doubling stops at 32, because 1000/64 is 15, below 16.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2L) >= 16L) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            // The decode is only a probe, so the bitmap is freed at once.
            decoded?.recycle()
            decoded != null
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }
}
