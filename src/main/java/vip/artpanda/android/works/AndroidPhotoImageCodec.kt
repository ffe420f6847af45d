/*
 * Reads an image file's width, height and MIME type from its header alone, and re-encodes an image
 * as a lossless PNG at its inspected size, syncing the file to disk and recycling the decoded
 * bitmap even on failure.
 */
package vip.artpanda.android.works

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object AndroidPhotoImageCodec : PhotoImageCodec {
    override fun inspect(file: File): PhotoImageInfo {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }
        // A file that cannot be decoded leaves width and height at -1, and the null MIME type
        // becomes empty.
        return PhotoImageInfo(options.outWidth, options.outHeight, options.outMimeType.orEmpty())
    }

    override fun png(source: File, destination: File, info: PhotoImageInfo) {
        val bitmap = ProjectImages.decode(source, maxOf(info.width, info.height))
        try {
            destination.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw PhotoExportException(PhotoExportError.SAVE_FAILED)
                }
                output.fd.sync()
            }
        } finally {
            bitmap.recycle()
        }
    }
}
