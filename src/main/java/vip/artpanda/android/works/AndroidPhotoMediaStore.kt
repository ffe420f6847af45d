/*
 * Saves prepared photos to the shared Pictures collection in steps. Insert creates a row and
 * returns its content URI string as the id, open gives a stream that records the file's size when
 * closed, and publish checks that size. On Android Q and later the row stays pending, hidden until
 * publish clears the flag. The stream must be closed before publish.
 */
package vip.artpanda.android.works

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

class AndroidPhotoMediaStore(
    private val resolver: ContentResolver,
) : PhotoMediaStore {
    /**
     * Written size per id, set when its stream closes and consumed by publish or remove.
     */
    private val closedSizes = ConcurrentHashMap<String, Long>()

    override fun insert(photo: PreparedPhoto): String {
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, photo.file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, photo.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Artpanda")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        return resolver.insert(collection, values)?.toString()
            ?: throw PhotoExportException(PhotoExportError.SAVE_FAILED)
    }

    override fun open(id: String): OutputStream {
        val descriptor = resolver.openFileDescriptor(Uri.parse(id), "w")
            ?: throw PhotoExportException(PhotoExportError.SAVE_FAILED)
        return object : ParcelFileDescriptor.AutoCloseOutputStream(descriptor) {
            override fun close() {
                try {
                    flush()
                    fd.sync()
                    // Flushing and syncing first makes statSize count every written byte.
                    closedSizes[id] = descriptor.statSize
                } finally {
                    super.close()
                }
            }
        }
    }

    override fun publish(id: String, bytes: Long): Boolean {
        val uri = Uri.parse(id)
        // Only publish when the closed stream wrote exactly the expected byte count.
        val actual = closedSizes.remove(id)
        // A stream that was never closed leaves no entry and fails here too; the entry is gone
        // afterwards, so publishing again returns false.
        if (actual != bytes) return false
        // Older releases have no pending flag, so the row is already visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return resolver.update(
            uri,
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
            null,
            null,
        ) == 1
    }

    override fun remove(id: String) {
        closedSizes.remove(id)
        resolver.delete(Uri.parse(id), null, null)
    }
}
