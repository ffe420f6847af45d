/*
 * Exports a stored photo to the device photo library through a PhotoLibraryWriter. save runs on
 * the io dispatcher and checks the source file's size and decoded metadata. It then stages a copy
 * in a fresh temporary directory under temporaryRoot. Known types are copied byte for byte and
 * others are re-encoded to PNG by the codec. It asks the writer for add permission, hands over the
 * staged file, and then tries to delete the staged file and directory whether or not the save
 * worked.
 */
package vip.artpanda.android.works

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * availableBytes reports usable space on the directory's file store, or null when that lookup
 * throws.
 */
class LocalPhotoLibrarySaver(
    private val writer: PhotoLibraryWriter,
    private val temporaryRoot: File,
    private val codec: PhotoImageCodec = AndroidPhotoImageCodec,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val availableBytes: (File) -> Long? = { directory ->
        runCatching { Files.getFileStore(directory.toPath()).usableSpace }.getOrNull()
    },
) {
    // Validation failures surface as PhotoExportException with INVALID_IMAGE and staging failures
    // with SAVE_FAILED; the receipt is returned only after the writer's save returns.
    suspend fun save(source: PhotoExportSource): PhotoExportReceipt = withContext(io) {
        // Declared outside the try so the finally block can clean up whatever was created before a
        // failure.
        var preparedFile: File? = null
        var preparedDirectory: File? = null
        try {
            coroutineContext.ensureActive()
            val original = source.file()
            val length = original.length()
            // Empty files and anything over 64 MiB are rejected before decoding.
            if (length <= 0 || length > MAXIMUM_PHOTO_BYTES) {
                throw PhotoExportException(PhotoExportError.INVALID_IMAGE)
            }
            val info = try {
                codec.inspect(original)
            } catch (error: Exception) {
                throw PhotoExportException(PhotoExportError.INVALID_IMAGE, error)
            }
            // Computed as Long so that, for example, 60,000 by 60,000 gives 3.6 billion without
            // Int overflow; that product is then held to the same 64,000,000 cap as each side.
            val pixels = info.width.toLong() * info.height
            if (info.width <= 0 ||
                info.height <= 0 ||
                info.width > MAXIMUM_PHOTO_DIMENSION ||
                info.height > MAXIMUM_PHOTO_DIMENSION ||
                pixels > MAXIMUM_PHOTO_DIMENSION ||
                !info.mimeType.startsWith("image/")
            ) {
                throw PhotoExportException(PhotoExportError.INVALID_IMAGE)
            }
            source.storage.requireActive()
            coroutineContext.ensureActive()
            val rootPath = temporaryRoot.toPath()
            // Links are not followed, so a symlink or regular file at the root path is refused.
            if (Files.exists(rootPath, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS)
            ) {
                throw PhotoExportException(PhotoExportError.SAVE_FAILED)
            }
            Files.createDirectories(rootPath)
            // A unique directory per save keeps concurrent exports from clashing over the fixed
            // output name.
            preparedDirectory = Files.createTempDirectory(
                rootPath,
                "artpanda-photo-",
            ).toFile()
            // toInt cannot overflow here because length is already capped at 64 MiB.
            ProjectStoragePolicy.requireCapacity(
                length.toInt(),
                availableBytes(preparedDirectory),
            )
            // Types in ORIGINAL_TYPES keep their bytes and extension; any other image type is
            // written as PNG.
            val originalExtension = ORIGINAL_TYPES[info.mimeType]
            val output = File(
                preparedDirectory,
                "作品." + (originalExtension ?: "png"),
            )
            // Set before writing so a partly written file is still deleted.
            preparedFile = output
            if (originalExtension != null) {
                Files.copy(original.toPath(), output.toPath())
            } else {
                // Codec errors that are already PhotoExportException pass through; other
                // exceptions and OutOfMemoryError become SAVE_FAILED.
                try {
                    codec.png(original, output, info)
                } catch (error: PhotoExportException) {
                    throw error
                } catch (error: Exception) {
                    throw PhotoExportException(PhotoExportError.SAVE_FAILED, error)
                } catch (error: OutOfMemoryError) {
                    throw PhotoExportException(PhotoExportError.SAVE_FAILED, error)
                }
            }
            // Catches a copy or encoder that produced an empty file.
            if (output.length() <= 0) {
                throw PhotoExportException(PhotoExportError.SAVE_FAILED)
            }
            coroutineContext.ensureActive()
            source.file()
            // Cancellation is checked on both sides of the permission request so a cancelled save
            // stops before anything is handed over.
            val granted = writer.requestAddPermission(source.owner)
            coroutineContext.ensureActive()
            source.file()
            if (!granted) {
                throw PhotoExportException(PhotoExportError.PERMISSION_DENIED)
            }
            val mimeType = if (originalExtension != null) {
                info.mimeType
            } else {
                "image/png"
            }
            // The lambda lets the writer re-check that the source storage is still active.
            writer.save(PreparedPhoto(file = output, mimeType = mimeType)) {
                source.storage.requireActive()
            }
            PhotoExportReceipt(owner = source.owner)
        } finally {
            // The prepared copy only lives until the library has taken it.
            preparedFile?.let { file ->
                runCatching { Files.deleteIfExists(file.toPath()) }
            }
            // The directory is removed after its file, since deleteIfExists fails on a non-empty
            // directory; runCatching keeps cleanup errors from replacing the save's own result.
            preparedDirectory?.let { directory ->
                runCatching { Files.deleteIfExists(directory.toPath()) }
            }
        }
    }

    companion object {
        private const val MAXIMUM_PHOTO_BYTES = 67_108_864L
        private const val MAXIMUM_PHOTO_DIMENSION = 64_000_000

        /**
         * MIME types saved unchanged, mapped to the extension used for the staged copy.
         */
        private val ORIGINAL_TYPES = mapOf(
            "image/jpeg" to "jpg",
            "image/png" to "png",
            "image/heic" to "heic",
            "image/heif" to "heif",
            "image/gif" to "gif",
            "image/tiff" to "tif",
        )
    }
}
