/*
 * Keeps one projection draft file per account on disk, tied to the owner who was signed in when
 * the storage was captured. capture checks or builds the root, account and ProjectionDraft
 * directory chain and returns an instance. read and write run on the given dispatcher and call
 * requireActive around their file work, so a login change or a removed directory stops them. Every
 * path check uses NOFOLLOW_LINKS, so a symbolic link in place of a directory or the draft file
 * counts as invalid.
 */
package vip.artpanda.android.projection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStoragePolicy

class ProjectionDraftStorage private constructor(
    override val owner: ProjectOwner,
    val directory: File,
    private val currentOwner: () -> ProjectOwner?,
    private val io: CoroutineDispatcher,
) : ProjectionDraftPersistence {
    private val file get() = File(directory, "projection-draft.json")

    /**
     * A changed owner throws CancellationException; a missing chain, or one that is no longer made
     * of real directories, throws IOException.
     */
    override fun requireActive() {
        if (owner != currentOwner()) throw CancellationException("Projection draft login changed")
        val account = directory.parentFile ?: throw IOException("Missing draft directory")
        val root = account.parentFile ?: throw IOException("Missing draft root")
        if (listOf(root, account, directory).any { !java.nio.file.Files.isDirectory(it.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) })
            throw IOException("Missing draft directory")
    }

    /**
     * A missing path passes, but anything that exists and is not a plain file, such as a directory
     * or a link, is rejected.
     */
    private fun requireRegularOrMissing(target: File) {
        if (java.nio.file.Files.exists(target.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) &&
            !java.nio.file.Files.isRegularFile(target.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)
        )
            throw IOException("Invalid draft file")
    }

    override suspend fun read(): ProjectionDraftRecord = withContext(io) {
        requireActive()
        requireRegularOrMissing(file)
        // When there is no draft yet, the result is a record with default values and no
        // calibrations.
        if (!java.nio.file.Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) return@withContext ProjectionDraftRecord()
        if (java.nio.file.Files.size(file.toPath()) > MAXIMUM_BYTES) throw IOException("Draft exceeds size limit")
        val output = ByteArrayOutputStream()
        java.nio.file.Files.newInputStream(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArray(16_384)
            while (true) {
                // Cancellation is checked once per 16 KiB chunk.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read == -1) break
                // The limit is checked again while reading, because the file can grow after the
                // size check.
                if (output.size() + read > MAXIMUM_BYTES) throw IOException("Draft exceeds size limit")
                output.write(buffer, 0, read)
            }
        }
        // Checked again after reading, so bytes read across a login change are never decoded.
        requireActive()
        ProjectionDraftCodec.decode(output.toByteArray())
    }

    // Writes to a temporary file first, then atomically replaces the draft.
    override suspend fun write(record: ProjectionDraftRecord): Unit = withContext(io) {
        coroutineContext.ensureActive()
        requireActive()
        requireRegularOrMissing(file)
        val bytes = ProjectionDraftCodec.encode(record)
        if (bytes.size > MAXIMUM_BYTES) throw IOException("Draft exceeds size limit")
        // The temporary file sits in the same directory so the move stays on one file system, and
        // the UUID keeps concurrent writes apart.
        val temporary = File(directory, ".${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                // Forces the bytes to storage before the rename makes them visible.
                stream.fd.sync()
            }
            coroutineContext.ensureActive()
            // Checked again because the owner or the directories may have changed during the write
            // and sync.
            requireActive()
            requireRegularOrMissing(file)
            java.nio.file.Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            java.nio.file.Files.deleteIfExists(temporary.toPath())
        }
    }

    companion object {
        /**
         * 1 shl 20 is 1,048,576 bytes.
         */
        const val MAXIMUM_BYTES = 1 shl 20

        fun capture(
            root: File,
            owner: ProjectOwner,
            currentOwner: () -> ProjectOwner?,
            io: CoroutineDispatcher = Dispatchers.IO,
        ): ProjectionDraftStorage {
            // The result is unused; the call runs before the account name becomes a path segment.
            ProjectStoragePolicy.uuid(owner.account)
            // An empty session or a different current owner cancels before anything is created.
            if (owner.session.isEmpty() || owner != currentOwner()) throw CancellationException("Projection draft login changed")
            val account = File(root, owner.account)
            val directory = File(account, "ProjectionDraft").absoluteFile.normalize()
            // Walks from parent to child and creates each missing level; an existing level that is
            // a file or a link fails.
            listOf(root, account, directory).forEach { candidate ->
                if (java.nio.file.Files.exists(candidate.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    if (!java.nio.file.Files.isDirectory(candidate.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        throw IOException("Invalid draft directory")
                    }
                } else {
                    // The owner is checked again before each creation, so a logout midway stops
                    // any further directories.
                    if (owner != currentOwner()) throw CancellationException("Projection draft login changed")
                    java.nio.file.Files.createDirectories(candidate.toPath())
                }
            }
            val storage = ProjectionDraftStorage(owner, directory, currentOwner, io)
            // Confirms the finished chain with the same checks that read and write use.
            storage.requireActive()
            return storage
        }
    }
}
