/*
 * Stores serializable values as JSON snapshots stamped with a storage time, one file per key in a
 * PublicCatalogDirectory. save wraps the value in PublicCatalogSnapshot, limits its encoded size
 * and writes it atomically. read decodes the wrapper, or failing that a bare value dated by the
 * file's modification time. invalidate deletes the matching snapshot files. Every method is
 * synchronized on the store instance, so calls through one store do not interleave.
 */
package vip.artpanda.android.inspiration

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.serialization.KSerializer
import vip.artpanda.android.auth.authJson
import vip.artpanda.android.works.ProjectDate

class PublicCatalogSnapshotStore {
    @Synchronized
    fun <T> save(
        value: T,
        serializer: KSerializer<T>,
        key: String,
        directory: PublicCatalogDirectory,
        now: Double = PublicCatalogStorage.now(),
    ) {
        // A NaN or infinite time is rejected with IllegalArgumentException before anything is
        // encoded or written.
        require(now.isFinite())
        val snapshot = PublicCatalogSnapshot(now, value)
        val bytes = authJson.encodeToString(PublicCatalogSnapshot.serializer(serializer), snapshot)
            .toByteArray(Charsets.UTF_8)
        // read passes this same limit to directory.read, so any snapshot that save writes stays
        // within what read accepts.
        if (bytes.size > PublicCatalogStorage.MAX_SNAPSHOT_BYTES) {
            throw IOException("Public catalog snapshot too large")
        }
        directory.atomicWrite(filename(key), bytes)
    }

    @Synchronized
    fun <T> read(
        serializer: KSerializer<T>,
        key: String,
        directory: PublicCatalogDirectory,
    ): PublicCatalogSnapshot<T>? {
        val name = filename(key)
        val bytes = directory.read(name, PublicCatalogStorage.MAX_SNAPSHOT_BYTES) ?: return null
        val text = String(bytes, Charsets.UTF_8)
        authJson.runCatching {
            decodeFromString(PublicCatalogSnapshot.serializer(serializer), text)
        }.getOrNull()?.let { return it }
        // Files holding the bare value take the file's modification time as their storage time.
        val value = authJson.runCatching { decodeFromString(serializer, text) }
            .getOrNull() ?: return null
        val modified = directory.file(name).lastModified()
        // File.lastModified returns 0 when the time cannot be read or the file is gone, so such a
        // file gives null and not a snapshot dated at the Unix epoch.
        if (modified <= 0L) return null
        return PublicCatalogSnapshot(
            // Seconds since 2001-01-01T00:00:00Z.
            storedAt = modified / 1000.0 - ProjectDate.UNIX_OFFSET,
            value = value,
        )
    }

    @Synchronized
    fun invalidate(directory: PublicCatalogDirectory) {
        directory.requireDirectory()
        // listFiles returns null on an I/O error, and orEmpty turns that into no deletions.
        directory.directory.listFiles().orEmpty()
            .filter { file -> snapshotName.matches(file.name) }
            .forEach { file ->
                if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    Files.deleteIfExists(file.toPath())
                }
            }
    }

    companion object {
        /**
         * This matches the names filename builds when the digest is 64 lowercase hex characters;
         * any other file in the directory is ignored.
         */
        val snapshotName = Regex("catalog-[a-f0-9]{64}\\.json")

        fun filename(key: String): String = "catalog-${catalogDigest(key)}.json"
    }
}
