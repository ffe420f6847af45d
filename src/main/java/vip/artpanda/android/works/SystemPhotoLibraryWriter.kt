/*
 * Copies a prepared photo into the media store on the given dispatcher in three steps: insert,
 * stream copy, publish. Before each step and each buffer read, it checks coroutine cancellation
 * and calls the caller's checkOwner, so either can abort mid-copy. On any failure it removes the
 * inserted entry and rethrows.
 */
package vip.artpanda.android.works

import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SystemPhotoLibraryWriter(
    private val media: PhotoMediaStore,
    private val permission: suspend (ProjectOwner) -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : PhotoLibraryWriter {
    override suspend fun requestAddPermission(owner: ProjectOwner): Boolean = permission(owner)

    override suspend fun save(
        photo: PreparedPhoto,
        checkOwner: () -> Unit,
    ) {
        withContext(io) {
            currentCoroutineContext().ensureActive()
            checkOwner()
            // Declared outside the try so the catch block knows whether there is an entry to
            // remove; null means insert never returned.
            var uri: String? = null
            try {
                uri = media.insert(photo)
                currentCoroutineContext().ensureActive()
                checkOwner()
                photo.file.inputStream().use { input ->
                    media.open(uri).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            checkOwner()
                            val count = input.read(buffer)
                            if (count < 0) {
                                break
                            }
                            output.write(buffer, 0, count)
                        }
                        // Flushes, and syncs to disk only when the stream is a FileOutputStream,
                        // before publish is called.
                        output.flush()
                        (output as? FileOutputStream)?.fd?.sync()
                    }
                }
                currentCoroutineContext().ensureActive()
                checkOwner()
                // Passes the source file's length; a false result becomes a SAVE_FAILED error.
                if (!media.publish(uri, photo.file.length())) {
                    throw PhotoExportException(
                        kind = PhotoExportError.SAVE_FAILED,
                    )
                }
            } catch (error: Throwable) {
                val exportError =
                    if (error is Exception && error !is CancellationException && error !is PhotoExportException) {
                        PhotoExportException(PhotoExportError.SAVE_FAILED, error)
                    } else {
                        error
                    }
                // Drop the half-written entry; a failure while removing it is ignored.
                uri?.let { runCatching { media.remove(it) } }
                throw exportError
            }
        }
    }
}
