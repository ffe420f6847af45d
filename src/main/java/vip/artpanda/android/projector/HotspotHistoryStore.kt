/*
 * Persists saved hotspot names as one JSON file and counts writes. Reads yield a normalized value,
 * or an empty default when the file is missing, over 64 KiB, or fails to parse. Updates transform
 * the current value under the instance lock, write and sync a sibling ".new" file, then atomically
 * move it into place. updateGuarded evaluates its condition under that same lock and returns null
 * when it is false.
 */
package vip.artpanda.android.projector

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

internal class HotspotHistoryStore(private val file: File) {
    /**
     * Bumped only after a successful move, so collectors of changes see each completed rewrite.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Synchronized
    fun read(): HotspotSavedNames = runCatching {
        if (!file.isFile || file.length() > 65_536L) return HotspotSavedNames()
        json.decodeFromString<HotspotSavedNames>(file.readText())
            .normalized()
    }.getOrDefault(HotspotSavedNames())

    @Synchronized
    fun updateGuarded(isCurrent: () -> Boolean, transform: (HotspotSavedNames) -> HotspotSavedNames) =
        if (isCurrent()) update(transform) else null

    @Synchronized
    fun update(transform: (HotspotSavedNames) -> HotspotSavedNames): HotspotSavedNames {
        val next = transform(read()).normalized()
        val bytes = json.encodeToString(next).toByteArray()
        require(bytes.size <= 65_536)
        val parentCreated = file.parentFile?.mkdirs() == true
        check(parentCreated || file.parentFile?.isDirectory == true)
        val temporary = File(file.parentFile, "${file.name}.new")
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                it.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move this finds nothing; on failure it drops the partial file,
            // and the thrown error skips the bump below.
            temporary.delete()
        }
        revision.value += 1
        return next
    }
}
