/*
 * Copies one artwork file out of the storage scope into a given directory and returns the copy. It
 * checks in order that the scope is active, the name passes artworkFilename and the source is a
 * regular file that is not a symlink, the destination is not the source itself, and the directory
 * path is not an existing non-directory.
 */
package vip.artpanda.android.works

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption

internal object ProjectOriginalExport {
    @Throws(IOException::class, ProjectStorageException::class)
    fun prepare(scope: ProjectStorageScope, filename: String, directory: File): File {
        scope.requireActive()
        val source = scope.imageFile(filename)
        if (
            !ProjectStoragePolicy.artworkFilename(filename) ||
            !Files.isRegularFile(source.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
        val destination = File(directory, filename)
        if (source.canonicalFile == destination.canonicalFile) {
            throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
        }
        if (
            Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
        Files.createDirectories(directory.toPath())
        scope.requireActive()
        // Without copy options this fails if the destination already exists.
        Files.copy(source.toPath(), destination.toPath())
        // If the scope became inactive during the copy, the new file is deleted before rethrowing.
        try {
            scope.requireActive()
            return destination
        } catch (error: Exception) {
            Files.deleteIfExists(destination.toPath())
            throw error
        }
    }
}
