/*
 * Resolves one stored artwork image for photo export. `from` takes the first filename the item
 * has, and `file()` rechecks the scope, the filename policy and the file on every call.
 */
package vip.artpanda.android.works

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

data class PhotoExportSource(
    val storage: PhotoSourceScope,
    val filename: String,
) {
    val owner: ProjectOwner
        get() = storage.owner

    @Throws(PhotoExportException::class)
    fun file(): File {
        storage.requireActive()
        if (!ProjectStoragePolicy.artworkFilename(filename)) {
            throw PhotoExportException(PhotoExportError.INVALID_IMAGE)
        }
        val file = storage.imageFile(filename)
        // `NOFOLLOW_LINKS` makes a symbolic link fail this check even when it points at a regular
        // file, so only a real file under that name is returned.
        if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return file
        }
        throw PhotoExportException(PhotoExportError.INVALID_IMAGE)
    }

    companion object {
        fun from(item: ProjectItem, storage: ProjectStorageScope): PhotoExportSource {
            storage.requireActive()
            // The order is the main image, then the color image, then the line art; an item with
            // none of them fails as `INVALID_IMAGE`.
            val filename = item.imageFilename
                ?: item.colorImageFilename
                ?: item.lineArtImageFilename
                ?: throw PhotoExportException(PhotoExportError.INVALID_IMAGE)
            return PhotoExportSource(storage, filename)
        }
    }
}
