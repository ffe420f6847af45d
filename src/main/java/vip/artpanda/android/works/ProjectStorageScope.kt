/*
 * Binds storage to one owner's PersonalWorks folder under root/account and guards every access to
 * it. capture checks the owner, creates missing directory levels and returns a scope.
 * requireActive then confirms that the same owner is still current and that the folder, account
 * and root are real directories, not symlinks. imageFile confines names to the folder, and
 * atomicWrite writes through a synced temporary file renamed over the target.
 */
package vip.artpanda.android.works

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.normalize

class ProjectStorageScope private constructor(
    override val owner: ProjectOwner,
    val directory: File,
    private val currentOwner: () -> ProjectOwner?
) : PhotoSourceScope {
    override fun requireActive() {
        // The owner is compared on each call, so switching accounts after capture makes later
        // operations fail.
        if (currentOwner() != owner) throw ProjectStorageException(ProjectStorageError.WRONG_ACCOUNT)
        val account = directory.parentFile ?: throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
        val root = account.parentFile ?: throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS) ||
            !Files.isDirectory(account.toPath(), LinkOption.NOFOLLOW_LINKS) ||
            !Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
        }
    }

    override fun imageFile(name: String): File {
        if (!ProjectStoragePolicy.filename(name)) throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        val file = File(directory, name)
        // The resolved path is checked as well, so the file must sit directly inside the folder.
        if (file.toPath().toAbsolutePath().normalize().parent != directory.toPath().toAbsolutePath().normalize()) {
            throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        }
        return file
    }

    fun requireRegularOrMissing(file: File) {
        // A symlink or directory at the target counts as unusable, while a missing file is
        // accepted.
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
        }
    }

    fun atomicWrite(file: File, bytes: ByteArray) {
        if (file.absoluteFile.normalize().parentFile != directory.absoluteFile.normalize()) {
            throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        }
        requireActive(); requireRegularOrMissing(file)
        // Write to a synced temporary file, then move it over the target in one step.
        val temp = File(directory, ".${UUID.randomUUID()}.tmp")
        try {
            // Syncing forces the bytes to storage before the rename, so the renamed file holds
            // flushed data.
            temp.outputStream().use { it.write(bytes); it.fd.sync() }
            // These checks are repeated after the write, since the account may switch or the
            // target be replaced meanwhile.
            requireActive(); requireRegularOrMissing(file)
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file is gone and this does nothing; otherwise
            // it removes the partial data.
            Files.deleteIfExists(temp.toPath())
        }
    }

    /**
     * Any failure yields null, which requireCapacity treats as no limit.
     */
    fun availableBytes(): Long? = runCatching { Files.getFileStore(directory.toPath()).usableSpace }.getOrNull()

    companion object {
        fun capture(root: File, owner: ProjectOwner, currentOwner: () -> ProjectOwner?): ProjectStorageScope {
            // This throws INVALID_METADATA unless the account string is a UUID.
            ProjectStoragePolicy.uuid(owner.account)
            if (owner.session.isEmpty() || owner != currentOwner()) throw ProjectStorageException(ProjectStorageError.WRONG_ACCOUNT)
            val directory = File(File(root, owner.account), "PersonalWorks").absoluteFile.normalize()
            // Levels are visited root first. Existing ones must be real directories, and the owner
            // is rechecked before each missing level is created.
            listOf(root, File(root, owner.account), directory).forEach { path ->
                if (Files.exists(path.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isDirectory(path.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
                    }
                } else {
                    if (owner != currentOwner()) throw ProjectStorageException(ProjectStorageError.WRONG_ACCOUNT)
                    Files.createDirectories(path.toPath())
                }
            }
            // A final check confirms the whole directory chain right after creation.
            return ProjectStorageScope(owner, directory, currentOwner).also { it.requireActive() }
        }
    }
}
