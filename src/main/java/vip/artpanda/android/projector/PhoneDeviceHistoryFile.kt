/*
 * Finds the shared history file under root/shared-v1 and, the first time it is missing, builds it
 * from per-device legacy copies. resolve collects the legacy candidates, passes them to the
 * caller's migrate function and writes the returned text through replace. replace writes a sibling
 * ".new" file, syncs it, then moves it over the target in one atomic step, so the target holds
 * either the old or the new bytes. resolve is @Synchronized on this object, so callers in one
 * process cannot both run the migration at once.
 */
package vip.artpanda.android.projector

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

object PhoneDeviceHistoryFile {
    @Synchronized
    fun resolve(
        root: File,
        name: String,
        maximumBytes: Int = 65_536,
        migrate: (List<File>) -> String,
    ): File {
        val target = File(File(root, "shared-v1"), name)
        if (!target.exists()) {
            // Legacy copies live in per-device directories named by a canonical lowercase UUID.
            val legacy = root.listFiles().orEmpty()
                .filter { directory ->
                    directory.isDirectory &&
                        runCatching { UUID.fromString(directory.name).toString() }
                            .getOrNull()
                            ?.equals(directory.name.lowercase(Locale.ROOT)) == true
                }
                .map { directory -> File(directory, name) }
                .filter { file -> file.isFile && file.length() <= maximumBytes }
                .sortedWith(
                    compareByDescending<File> { file -> file.lastModified() }
                        .thenBy { file -> file.parentFile?.name.orEmpty() },
                )
            // legacy may be empty. It is ordered newest lastModified first, with ties broken by
            // directory name ascending, and any file larger than maximumBytes has already been
            // dropped.
            val text = migrate(legacy)
            val bytes = text.toByteArray(Charsets.UTF_8)
            // An oversized migration result throws IllegalArgumentException before anything is
            // written, and the next call retries the migration.
            require(bytes.size <= maximumBytes)
            replace(target, bytes)
        }
        return target
    }

    // Writes to a synced temporary file first, then atomically moves it over the target.
    fun replace(target: File, bytes: ByteArray) {
        val parent = target.parentFile
        // mkdirs returns false when the directory already exists, so the isDirectory check lets an
        // existing parent pass.
        check(parent?.mkdirs() == true || parent?.isDirectory == true)
        val temporary = File(parent, "${target.name}.new")
        try {
            temporary.outputStream().use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file is gone, so this only removes a partial
            // file left by a failed write or move.
            temporary.delete()
        }
    }
}
