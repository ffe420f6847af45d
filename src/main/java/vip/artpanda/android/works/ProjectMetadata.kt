/*
 * Stores the project item list as JSON in a primary file, with a fallback file that only exists
 * after a primary write failed. Loading prefers a fallback that decodes, writes it back through
 * save, and otherwise reads the primary and then the raw fallback. Both public methods are
 * synchronized and check that the scope is active before using files.
 */
package vip.artpanda.android.works

import java.io.IOException
import java.nio.file.Files
import kotlinx.serialization.encodeToString

internal class ProjectMetadata(private val scope: ProjectStorageScope) {
    private val primary get() = scope.imageFile("projects.json")
    private val fallback get() = scope.imageFile("projects.fallback.json")

    /**
     * Any decoding failure becomes INVALID_METADATA, so callers see one error kind.
     */
    private fun decode(bytes: ByteArray): List<ProjectItem> = try {
        ProjectStoragePolicy.decodeItems(bytes)
    } catch (error: Exception) {
        throw ProjectStorageException(ProjectStorageError.INVALID_METADATA, error)
    }

    @Synchronized
    @Throws(IOException::class, ProjectStorageException::class)
    fun load(): List<ProjectItem>? {
        scope.requireActive()
        scope.requireRegularOrMissing(fallback)
        val backup = fallback.takeIf { it.isFile }?.readBytes()
        // A readable fallback holds the newest data; write it back to the primary file.
        backup?.let { runCatching { decode(it) }.getOrNull() }?.let {
            save(it)
            return it
        }
        scope.requireRegularOrMissing(primary)
        if (primary.isFile) return decode(primary.readBytes())
        // Reached when the fallback did not decode and the primary is missing: null if no fallback
        // exists, otherwise decoding again throws INVALID_METADATA.
        return backup?.let { decode(it) }
    }

    @Synchronized
    @Throws(IOException::class)
    fun save(items: List<ProjectItem>) {
        scope.requireActive()
        val bytes = ProjectStoragePolicy.json.encodeToString(
            items.map(ProjectStoragePolicy::validate)
        ).toByteArray()
        try {
            scope.atomicWrite(primary, bytes)
            scope.requireActive()
            // Removing the fallback after a good primary write keeps an older fallback from
            // overriding newer data on the next load.
            Files.deleteIfExists(fallback.toPath())
        } catch (primaryFailure: Exception) {
            // Keep the data in the fallback file when the primary write fails.
            scope.requireActive()
            scope.atomicWrite(fallback, bytes)
            // The fallback counts as saved only if reading it back gives identical bytes;
            // otherwise the primary failure is rethrown.
            if (!fallback.readBytes().contentEquals(bytes)) throw primaryFailure
        }
    }
}
