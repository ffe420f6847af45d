/*
 * Keeps a size-bounded disk cache of image bytes, keyed by a revision number and image id, in a
 * folder beside the account's directory. Every public call goes through onDisk, which switches to
 * the IO dispatcher, holds one mutex and checks that the account and coroutine are still active
 * before and after the work. Each call first reconciles the revision: an older revision is
 * refused, and a new one deletes entries and temp files left from other revisions. Saves write a
 * synced temp file, move it atomically into place, then evict the least recently modified entries.
 * Reads refresh the modified time, so eviction follows use.
 */
package vip.artpanda.android.support

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import vip.artpanda.android.works.ProjectStorageScope

internal class SupportImageCache(
    private val account: ProjectStorageScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val maxBytes: Long = 128L * 1024 * 1024,
) {

    /**
     * The folder is a sibling of the account directory, not inside it.
     */
    private val directory = File(account.directory.parentFile, "SupportImages").toPath()
    private val lock = Mutex()

    /**
     * Null until the first reconcile, then the latest accepted revision. It never decreases,
     * because lower revisions are rejected.
     */
    private var currentRevision: Long? = null

    suspend fun reconcile(revision: Long) {
        onDisk {
            reconcileLocked(revision)
        }
    }

    suspend fun read(image: SupportImage, revision: Long): ByteArray? {
        return onDisk {
            if (!reconcileLocked(revision)) return@onDisk null

            val file = entry(image, revision)
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return@onDisk null

            val bytes = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).source().buffer().use { source ->
                source.request(image.byteSize + 1L)
                if (source.buffer.size == image.byteSize) source.buffer.readByteArray() else null
            }

            if (bytes == null) {
                // A wrong-sized file is dropped, so later reads miss cleanly instead of failing
                // again.
                Files.deleteIfExists(file)
            } else {
                runCatching {
                    // A failed timestamp update is ignored because the bytes are already read. It
                    // only costs eviction order.
                    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()))
                }
            }
            bytes
        }
    }

    suspend fun save(image: SupportImage, revision: Long, bytes: ByteArray) {
        onDisk {
            if (!reconcileLocked(revision)) return@onDisk
            // Wrong-length data, or an image larger than the whole cache, is silently not stored.
            if (bytes.size.toLong() != image.byteSize || image.byteSize > maxBytes) return@onDisk

            val file = entry(image, revision)
            Files.createDirectories(directory)

            val temporary = Files.createTempFile(directory, ".image-", ".tmp")
            try {
                FileOutputStream(temporary.toFile()).use { output ->
                    output.write(bytes)
                    output.fd.sync()
                }
                // These checks come after the sync and before the move, so a cancelled call or
                // inactive account never publishes the file.
                currentCoroutineContext().ensureActive()
                account.requireActive()
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )

                // Evict the oldest other entries until the cache fits in maxBytes.
                val others = entries()
                    .filter { it.toPath() != file }
                    .sortedBy { it.lastModified() }
                // The total includes the new image. With maxBytes 10, a new image of 4 and others
                // of 3, 3 and 3, oldest first, the total is 13, so the oldest is deleted, leaving
                // 10, and the loop stops.
                var total = image.byteSize + others.sumOf { it.length() }
                for (old in others) {
                    if (total <= maxBytes) break

                    val length = old.length()
                    // The length is subtracted only if a file was actually deleted.
                    if (Files.deleteIfExists(old.toPath())) total -= length
                }
            } finally {
                // After a successful move the temp path is gone, so this only removes leftovers
                // from failed writes.
                Files.deleteIfExists(temporary)
            }
        }
    }

    suspend fun remove(image: SupportImage, revision: Long) {
        onDisk {
            if (reconcileLocked(revision)) Files.deleteIfExists(entry(image, revision))
        }
    }

    private fun entry(image: SupportImage, revision: Long): Path {
        require(SupportProtocol.validId(image.id))
        // Throws IllegalArgumentException for sizes outside 1 byte to 8 MiB.
        require(image.byteSize in 1L..SupportProtocol.MAX_IMAGE_BYTES)
        return directory.resolve("v$revision-${image.id}.image")
    }

    private fun reconcileLocked(revision: Long): Boolean {
        require(revision >= 0)
        val currentRevision = currentRevision
        if (currentRevision != null && revision < currentRevision) return false

        if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            // Throws IllegalStateException if the path exists but is not a directory.
            check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            // Cleanup runs on the first call or a revision change. It keeps only files named with
            // the current revision's prefix.
            if (currentRevision == null || revision != currentRevision) {
                entries()
                    .filterNot { it.name.startsWith("v$revision-") }
                    .forEach { Files.deleteIfExists(it.toPath()) }
                directory.toFile().listFiles().orEmpty()
                    .filter {
                        it.name.startsWith(".image-") &&
                            it.name.endsWith(".tmp") &&
                            Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)
                    }
                    .forEach { Files.deleteIfExists(it.toPath()) }
            }
        }

        this.currentRevision = revision
        return true
    }

    private fun entries(): List<File> {
        // Only names matching imageName count, so temp files and foreign files are never evicted
        // here.
        return directory.toFile().listFiles().orEmpty().filter {
            imageName.matches(it.name) &&
                Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)
        }
    }

    private suspend fun <T> onDisk(action: suspend () -> T): T =
        withContext(io) {
            // The mutex serializes all disk access and every change to currentRevision.
            lock.withLock {
                account.requireActive()
                currentCoroutineContext().ensureActive()
                // The checks are repeated afterwards, so a result finished after cancellation or
                // account deactivation throws instead of returning.
                action().also {
                    account.requireActive()
                    currentCoroutineContext().ensureActive()
                }
            }
        }

    private companion object {

        /**
         * Matches "v", a decimal revision, a hyphen, a lowercase hex id in 8-4-4-4-12 groups, and
         * ".image".
         */
        val imageName = Regex(
            """v[0-9]+-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\.image""",
        )
    }
}
