/*
 * Keeps the one projector selected for the active session in a small JSON file, and publishes a
 * counter that rises with each stored change. Operations that take a session compare it with the
 * one set by activate and return null or false when it differs. beginEdit hands out a revision
 * token, and any later mutation makes that token stale, so save or retainForBluetoothAddition with
 * an old token is refused. Every public member is @Synchronized, so these checks and the file
 * write run under one lock.
 */
package vip.artpanda.android.projector

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SelectedProjectorStore(private val root: File) {
    /**
     * Exposed as changes. It rises after activate, deactivate, a successful save and clear, but
     * never on beginEdit, so observers should re-read the snapshot when it moves.
     */
    private val revision = MutableStateFlow(0L)
    private val json = Json { ignoreUnknownKeys = true }
    private var session: String? = null
    /**
     * Counter for optimistic edits. beginEdit and every mutation add one, so a token from
     * beginEdit or capture is accepted only until the next change.
     */
    private var editRevision = 0L
    val changes: StateFlow<Long> = revision.asStateFlow()

    @Synchronized
    fun activate(session: String, account: String) {
        UUID.fromString(account) // rejects an account id that is not a UUID
        editRevision += 1L
        this.session = session
        revision.value += 1L
    }

    @Synchronized
    fun deactivate(session: String) {
        if (this.session == session) {
            editRevision += 1L
            this.session = null
            revision.value += 1L
        }
    }

    @Synchronized
    fun beginEdit(session: String): SelectedProjectorEdit? = if (this.session == session) {
        editRevision += 1L
        SelectedProjectorEdit(session, editRevision)
    } else {
        null
    }

    @Synchronized
    fun accepts(edit: SelectedProjectorEdit): Boolean =
        session == edit.session && editRevision == edit.revision

    /**
     * Unlike beginEdit, this reads the current revision without raising it, so a token handed out
     * earlier by beginEdit stays valid.
     */
    @Synchronized
    fun capture(session: String): SelectedProjectorEdit? =
        if (this.session == session) SelectedProjectorEdit(session, editRevision) else null

    /**
     * The lambda builds content from legacy files: it keeps each complete snapshot that decodes,
     * takes the latest verifiedAtMillis and resets the last copied field to null. With no usable
     * file it yields the JSON literal null.
     */
    private fun file(): File = PhoneDeviceHistoryFile.resolve(root, "selected-projector.json", 4096) { legacy ->
        legacy.mapNotNull { runCatching { json.decodeFromString<SelectedProjectorSnapshot>(it.readText()).takeIf { value -> value.complete } }.getOrNull() }
            .maxByOrNull { it.verifiedAtMillis }
            ?.let { it.copy(it.name, it.ssid, it.ipAddress, it.deviceId, it.peer, it.verifiedAtMillis, null) }
            ?.let { json.encodeToString(it) } ?: "null"
    }

    @Synchronized
    fun snapshot(session: String): SelectedProjectorSnapshot? {
        if (this.session != session) return null
        return runCatching {
            val target = file()
            // A missing, oversized, undecodable or incomplete file yields null. This includes the
            // null literal written by clear, which cannot decode into this non-null type.
            if (!target.isFile || target.length() > 4096) return@runCatching null
            json.decodeFromString<SelectedProjectorSnapshot>(target.readText()).takeIf { it.complete }
        }.getOrNull()
    }

    @Synchronized
    fun save(session: String, value: SelectedProjectorSnapshot, edit: SelectedProjectorEdit? = null): Boolean {
        if (this.session != session || !value.complete) return false
        if (edit != null && (edit.session != session || edit.revision != editRevision)) return false
        // Raised before writing, so the token is spent even if the check or require below throws.
        editRevision += 1L
        val target = file()
        val parent = target.parentFile
        check(parent != null && (parent.mkdirs() || parent.isDirectory))
        val payload = json.encodeToString(
            value.copy(value.name, value.ssid, value.ipAddress, value.deviceId, value.peer, value.verifiedAtMillis, null)
        ).toByteArray()
        // The same 4096-byte cap that snapshot enforces on read.
        require(payload.size <= 4096)
        // Write to a sibling file, fsync it, then atomically rename it over the target, so readers
        // see either the whole old file or the whole new one. After a successful move, the delete
        // finds nothing.
        val pending = File(parent, "${target.name}.new")
        try {
            FileOutputStream(pending).use { output ->
                output.write(payload)
                output.fd.sync()
            }
            Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            pending.delete()
        }
        revision.value += 1L
        return true
    }

    @Synchronized
    fun retainForBluetoothAddition(session: String, name: String, address: String, edit: SelectedProjectorEdit? = null): Boolean {
        if (this.session != session) return false
        if (edit != null && (edit.session != session || edit.revision != editRevision)) return false
        // Raised even when the snapshot is kept, and clear raises it again. The nested snapshot
        // and clear calls re-enter the same monitor.
        editRevision += 1L
        val existing = snapshot(session)
        // The record is kept when the stored peer equals address or the stored name shares its
        // advertised identity. With no snapshot, both tests fail and the record is cleared.
        return if (existing?.peer == address || existing?.name?.let { ProjectorAdvertisement.sameAdvertisedIdentity(it, name) } == true) true else clear(session)
    }

    @Synchronized
    fun saveVerifiedWifi(
        session: String,
        record: WifiDeviceRecord,
        added: List<AddedProjector>,
        now: Long
    ): Boolean {
        if (this.session != session || !record.valid) return false
        // The stored snapshot is reused only when it belongs to the same device identity.
        val existing = snapshot(session)?.takeIf { record.identity.matches(it.deviceId) }
        val match = added.firstOrNull { record.identity.matches(it.deviceId.orEmpty()) }
        // No edit token is passed, so this write ignores pending edits but still makes their
        // tokens stale.
        return save(
            session,
            SelectedProjectorSnapshot(
                name = match?.name ?: existing?.name ?: record.hotspotSsid,
                ssid = record.routerSsid ?: if (record.ipAddress == "192.168.68.1") record.hotspotSsid else "",
                ipAddress = record.ipAddress,
                deviceId = record.identity.deviceId,
                peer = match?.address ?: existing?.peer,
                verifiedAtMillis = now
            )
        )
    }

    @Synchronized
    fun clear(session: String): Boolean {
        if (this.session != session) return false
        editRevision += 1L
        // Writes the null literal instead of deleting the file, so snapshot reads it back as no
        // selection.
        PhoneDeviceHistoryFile.replace(file(), "null".toByteArray())
        revision.value += 1L
        return true
    }
}
