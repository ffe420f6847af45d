/*
 * Stores the projection artwork selection as one JSON file in the directory of a
 * ProjectionDraftStorage, which also supplies the owner and the active check. Reads and writes run
 * on the io dispatcher, check cancellation and requireActive before and after file work, and cap
 * the file at 1 MiB.
 */
package vip.artpanda.android.projection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vip.artpanda.android.works.ProjectOwner

/**
 * Built only through capture, so the guard and this storage share the same root, owner and
 * dispatcher.
 */
public class ProjectionSelectionStorage private constructor(
    private val guard: ProjectionDraftStorage,
    private val io: CoroutineDispatcher,
) : ProjectionSelectionPersistence {
    override val owner: ProjectOwner get() = guard.owner
    public val directory: File get() = this.guard.directory
    private val file get() = File(directory, "projection-selection.json")

    override fun requireActive() = guard.requireActive()

    /**
     * Rejects a directory, symlink or other non-regular entry at the selection path; a missing
     * file is allowed and means nothing was saved yet.
     */
    private fun regularOrMissing() {
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) throw IOException("Invalid selection file")
    }

    override suspend fun read(): ProjectionArtworkSelection = withContext(io) {
        coroutineContext.ensureActive()
        requireActive()
        regularOrMissing()
        // A missing file yields a selection built from default arguments rather than an error.
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) ProjectionArtworkSelection()
        else {
            if (Files.size(file.toPath()) > 1_048_576L)
                throw IOException("Selection exceeds size limit")
            val output = ByteArrayOutputStream()
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { stream ->
                val chunk = ByteArray(16_384)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = stream.read(chunk)
                    if (read == -1) break
                    // The size is checked again while reading because the file can grow after the
                    // Files.size check; exactly 1,048,576 bytes (64 full chunks) still passes.
                    if (output.size() + read > 1_048_576)
                        throw IOException("Selection exceeds size limit")
                    output.write(chunk, 0, read)
                }
            }
            // Ownership is checked again so bytes read for a replaced owner are not decoded.
            requireActive()
            ProjectionSelectionCodec.decode(output.toByteArray())
        }
    }

    override suspend fun write(selection: ProjectionArtworkSelection): Unit = withContext(io) {
        coroutineContext.ensureActive()
        requireActive()
        regularOrMissing()
        val bytes = ProjectionSelectionCodec.encode(selection)
        if (bytes.size > 1_048_576) throw IOException("Selection exceeds size limit")
        // The temporary file sits in the same directory so the move stays on one filesystem, and
        // the random UUID keeps concurrent writes apart.
        val temporary = File(directory, ".${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                // Syncing before the move makes the new bytes durable before they replace the old
                // selection.
                stream.fd.sync()
            }
            coroutineContext.ensureActive()
            requireActive()
            regularOrMissing()
            // Readers see the old or the new file, not a partial one; the checks just above stop a
            // cancelled or inactive write from replacing it.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            Files.deleteIfExists(temporary.toPath()) // After a successful move the temporary file is already gone.
        }
    }

    companion object {
        public fun capture(
            root: File,
            owner: ProjectOwner,
            currentOwner: () -> ProjectOwner?,
            io: CoroutineDispatcher = Dispatchers.IO,
        ): ProjectionSelectionStorage =
            ProjectionSelectionStorage(ProjectionDraftStorage.capture(root, owner, currentOwner, io), io)
    }
}
