/*
 * Keeps a catalog of added projectors in a JSON file under root, readable and writable only by the
 * session last passed to activate. Reads size-check, decode and filter the file. Writes apply a
 * caller transform to the current catalog, sync the result to a sibling ".new" file, then
 * atomically move it over the target. All public methods synchronize on the store, so session
 * changes cannot interleave with a write.
 */
package vip.artpanda.android.projector

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.serialization.json.Json

internal class DeviceCatalogStore(private val root: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var sessionId: String? = null

    @Synchronized
    fun activate(session: String, account: String) {
        // Throws for a non-UUID account before the session is stored.
        UUID.fromString(account)
        sessionId = session
    }

    @Synchronized
    fun deactivate(session: String) {
        // A stale session cannot clear a newer one.
        if (sessionId == session) sessionId = null
    }

    // Legacy history files are merged into one catalog, newest connection first.
    private fun target() =
        PhoneDeviceHistoryFile.resolve(root, "bluetooth.json") { legacy ->
            val catalogs = legacy.mapNotNull { runCatching { decode(it) }.getOrNull() }
            // Sorting newest first means the first record kept for each device is its most recent
            // one; the result is capped at 32.
            val records = buildList {
                catalogs.flatMap { it.devices }.sortedByDescending { it.lastConnectedAt }.forEach { candidate ->
                    if (!any { sameDevice(it, candidate) }) add(candidate)
                }
            }.take(32)
            val selected = catalogs.mapNotNull { it.selected }.maxByOrNull { it.lastConnectedAt }
            // The selection takes the id of the kept record matching the newest selected entry,
            // which may differ from that entry's own id.
            val selectedId = selected?.let { source -> records.firstOrNull { sameDevice(it, source) }?.id }
            json.encodeToString(DeviceCatalog.serializer(), DeviceCatalog(records, selectedId))
        }

    private fun sameDevice(left: AddedProjector, right: AddedProjector) =
        left.id == right.id || left.address.equals(right.address, true) ||
            (!left.deviceId.isNullOrEmpty() && left.deviceId.equals(right.deviceId, true)) ||
            ProjectorAdvertisement.sameAdvertisedIdentity(left.name, right.name)

    private fun decode(file: File) = with(json) {
        decodeFromString<DeviceCatalog>(file.readText(Charsets.UTF_8))
            .let { catalog ->
                val records = catalog.devices.filter {
                    it.name.isNotEmpty() &&
                        it.name.toByteArray(Charsets.UTF_8).size <= 256 &&
                        DeviceCatalog.validAddress(it.address) && runCatching { UUID.fromString(it.id) }.isSuccess
                }.distinctBy { it.id }.take(32)
                DeviceCatalog(records, catalog.selectedId?.takeIf { selected -> records.any { it.id == selected } })
            }
    }

    @Synchronized
    fun read(session: String): DeviceCatalog {
        // Inactive sessions get an empty catalog, not an error.
        if (session != sessionId) return DeviceCatalog()
        // Missing, undecodable or over-64 KiB files all read as empty.
        return runCatching { target().takeIf { it.isFile && it.length() <= 65536L }?.let(::decode) ?: DeviceCatalog() }
            .getOrDefault(DeviceCatalog())
    }

    @Synchronized
    fun update(session: String, transform: (DeviceCatalog) -> DeviceCatalog) =
        updateGuarded(session, { true }, transform)

    @Synchronized
    fun updateGuarded(
        session: String,
        current: () -> Boolean,
        transform: (DeviceCatalog) -> DeviceCatalog,
    ): DeviceCatalog? {
        // The session and guard are checked again after the transform and before the move, so a
        // change at any point drops the write and returns null.
        if (session != sessionId || !current()) return null
        val next = transform(read(session))
        if (session != sessionId || !current()) return null
        val encoded = json.encodeToString(DeviceCatalog.serializer(), next).toByteArray(Charsets.UTF_8)
        // Keeps writes within the limit that read accepts.
        require(encoded.size <= 65536)
        val file = target()
        check(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true)
        val temporary = File(file.parentFile, "${file.name}.new")
        try {
            FileOutputStream(temporary).use {
                it.write(encoded); it.fd.sync()
            }
            if (session != sessionId || !current()) {
                return null
            }
            Files.move(
                temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move this finds nothing; otherwise it removes the leftover file.
            temporary.delete()
        }
        return next
    }
}
