/*
 * Keeps a small JSON list of verified Wi-Fi scan capabilities on disk under root, capped at 64
 * entries and 65536 bytes. Every read and write is gated on the session set by activate, and a
 * mismatched session gives an empty list, null or false. record and forget rebuild the list from
 * records and pass it to write, which replaces the file atomically. All public methods synchronize
 * on the instance, so reads and rewrites do not interleave.
 */
package vip.artpanda.android.projector

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class WifiScanCapabilityStore(private val root: File) {
    private var session: String? = null

    @Synchronized fun activate(session: String, account: String) {
        // Throws IllegalArgumentException for a malformed account, leaving the previous session in
        // place.
        UUID.fromString(account)
        this.session = session
    }

    @Synchronized fun deactivate(session: String) {
        // A stale session cannot clear a newer one.
        if (this.session == session) this.session = null
    }
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Legacy files are merged: newest entry wins per device and per peer.
    private val file get() = PhoneDeviceHistoryFile.resolve(root, "wifi-scan-capabilities.json") { legacy ->
        json.encodeToString(
                ListSerializer(WifiScanCapability.serializer()),
                legacy
                    .flatMap { file ->
                        runCatching { json.decodeFromString(ListSerializer(WifiScanCapability.serializer()), file.readText()).takeIf { it.size <= 64 }.orEmpty().filter(WifiScanCapability::valid) }
                            .getOrDefault(emptyList())
                    }
                    .sortedByDescending { it.verifiedAtMillis }
                    .distinctBy { it.deviceId }
                    .distinctBy { it.peer }
                    .take(64)
            )
    }
    @Synchronized fun records(session: String): List<WifiScanCapability> {
        if (this.session != session) return emptyList()
        return runCatching {
            // Files over 65536 bytes, lists over 64 entries and any parse error all read as empty.
            file.takeIf { it.isFile && it.length() <= 65536L }?.readText()
                ?.let { json.decodeFromString<List<WifiScanCapability>>(it).takeIf { value -> value.size <= 64 }.orEmpty() }
                .orEmpty()
                .filter(WifiScanCapability::valid)
        }.getOrDefault(emptyList())
    }

    @Synchronized fun expected(session: String, peer: String, name: String): String? {
        val stored = records(session)
        // A peer match takes precedence: if the peer's records name two device ids, the result is
        // null and the name is never tried.
        stored.filter { it.peer == peer }.map { it.deviceId }.toSet().takeIf { it.isNotEmpty() }?.let { return it.singleOrNull() }
        if (!ProjectorAdvertisement.isYmName(name)) return null
        // Case-insensitive, and again null unless exactly one device id matches.
        return stored.filter { it.advertisedName.isNotEmpty() && it.advertisedName.equals(name, true) }.map { it.deviceId }.toSet().singleOrNull()
    }

    @Synchronized fun record(session: String, deviceId: String, peer: String, name: String, now: Long): Boolean {
        if (this.session != session) return false
        val record = WifiScanCapability(deviceId = ProjectorProtocol.normalizeId(deviceId), peer = peer, advertisedName = name.trim(), verifiedAtMillis = now)
        if (!record.valid) return false
        // Replacing by both device id and peer keeps each one unique, e.g. a new record for device
        // A on peer P drops the older A on Q and B on P.
        val values = records(session).filterNot { it.deviceId == record.deviceId || it.peer == peer } + record
        // Newest first, so the oldest entries fall off past 64.
        return write(values.sortedByDescending { it.verifiedAtMillis }.take(64))
    }

    @Synchronized fun forget(session: String, deviceId: String): Boolean {
        if (this.session != session) return false
        val id = ProjectorProtocol.normalizeId(deviceId)
        // Only well-formed, non-zero 12-digit hex ids can be forgotten.
        if (!Regex("[0-9A-F]{12}").matches(id) || id.all { it == '0' }) return false
        return write(records(session).filterNot { it.deviceId == id })
    }

    // Writes through a temporary file and an atomic move, then verifies the stored bytes.
    private fun write(records: List<WifiScanCapability>) = runCatching {
        val bytes = json.encodeToString(ListSerializer(WifiScanCapability.serializer()), records).encodeToByteArray()
        // Same limit as records, so anything written can be read back.
        if (bytes.size > 65536) return@runCatching false
        val final = file
        // mkdirs returns false when the directory already exists, hence the isDirectory check.
        checkNotNull(final.parentFile).let { check(it.mkdirs() || it.isDirectory) }
        val temporary = File(final.parentFile, "${final.name}.new")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                // Flushes to storage before the move so the renamed file holds the complete bytes.
                output.fd.sync()
            }
            Files.move(temporary.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // True only if the stored bytes read back identical.
            final.readBytes().contentEquals(bytes)
        } finally {
            // After a successful move the temporary file is already gone, so this only cleans up
            // after a failed write or move.
            temporary.delete()
        }
    }.getOrDefault(false)
}
