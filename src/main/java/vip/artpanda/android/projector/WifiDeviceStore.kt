/*
 * Persists up to 32 Wi-Fi device records as a JSON list under root. Access is gated by a session
 * id: activate sets it, deactivate clears it, and calls carrying any other session read empty or
 * change nothing. target() locates the file through PhoneDeviceHistoryFile, passing a lambda that
 * merges a list of older files into one JSON list. Each activation change and each successful
 * write bumps revision, which observers watch through changes. Public methods are synchronized on
 * the store, so the read-modify-write in save and forget is not interleaved with other calls.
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class WifiDeviceStore(private val root: File) {
    private var sessionId: String? = null
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * UUID.fromString throws IllegalArgumentException on a malformed account, so the session is
     * only taken when account parses.
     */
    @Synchronized fun activate(session: String, account: String) { UUID.fromString(account); sessionId = session; revision.value += 1 }
    /**
     * A stale session's deactivate is ignored, so it cannot clear a newer activation.
     */
    @Synchronized fun deactivate(session: String) { if (session == sessionId) { sessionId = null; revision.value += 1 } }
    // Legacy files are merged into one record per device, keeping the first usable LAN address.
    private fun target(): File = PhoneDeviceHistoryFile.resolve(root, "wifi-devices.json") { files ->
        json.encodeToString(
            ListSerializer(WifiDeviceRecord.serializer()),
            files.flatMap { file -> runCatching {
                // An unreadable or malformed file contributes nothing instead of failing the whole
                // merge; duplicates by deviceId keep the first record's other fields.
                json.decodeFromString(ListSerializer(WifiDeviceRecord.serializer()), file.readText()).filter(WifiDeviceRecord::valid)
            }.getOrDefault(emptyList()) }.groupBy { it.identity.deviceId }.values.map { values ->
                values.first().copy(lastLanAddress = values.asSequence()
                    .flatMap { listOfNotNull(it.lastLanAddress, it.ipAddress).asSequence() }
                    .firstOrNull { address -> address != "192.168.68.1" && ProjectorLanAddress.valid(address) })
            }.take(32),
        )
    }

    /**
     * A missing file, a file over 65,536 bytes or unparseable JSON yields an empty list.
     * distinctBy keeps the first entry per deviceId, which is the newest because save prepends.
     */
    @Synchronized fun records(session: String): List<WifiDeviceRecord> = if (session != sessionId) emptyList() else runCatching { target().takeIf { it.isFile && it.length() <= 65_536 }?.readText()?.let { json.decodeFromString(ListSerializer(WifiDeviceRecord.serializer()), it).filter(WifiDeviceRecord::valid).distinctBy { entry -> entry.identity.deviceId }.take(32) } ?: emptyList() }.getOrDefault(emptyList())
    @Synchronized fun forHotspot(session: String, ssid: String): WifiDeviceRecord? = records(session).firstOrNull { it.hotspotSsid.equals(ssid, true) }
    @Synchronized fun forDevice(session: String, id: String): WifiDeviceRecord? = records(session).firstOrNull { it.identity.matches(id) }
    /**
     * isCurrent runs under the same lock as save, so a false result skips the write entirely.
     */
    @Synchronized fun saveGuarded(session: String, record: WifiDeviceRecord, isCurrent: () -> Boolean) = isCurrent() && save(session, record)
    @Synchronized fun save(session: String, record: WifiDeviceRecord): Boolean {
        if (session != sessionId || !record.valid) return false
        val previous = records(session)
        val existing = previous.firstOrNull { it.identity.deviceId == record.identity.deviceId }
        // Example: a valid, non-excluded ipAddress becomes lastLanAddress. If ipAddress is the
        // excluded value, the fallbacks are tried in order: the record's own lastLanAddress, then
        // the existing entry's lastLanAddress, then its ipAddress. Any other invalid ipAddress
        // gives null without trying those fallbacks.
        val lastLanAddress = (if (record.ipAddress != "192.168.68.1") record.ipAddress else record.lastLanAddress ?: existing?.lastLanAddress ?: existing?.ipAddress)
            ?.takeIf { it != "192.168.68.1" && ProjectorLanAddress.valid(it) }
        // The saved record goes first, and the cap of 32 drops the oldest entries from the tail.
        write((listOf(record.copy(lastLanAddress = lastLanAddress)) + previous.filterNot { it.identity.deviceId == record.identity.deviceId }).take(32))
        return true
    }
    /**
     * matches(id) may remove several records, and the write happens even when nothing matched.
     */
    @Synchronized fun forget(session: String, id: String): Boolean { if (session != sessionId) return false; write(records(session).filterNot { it.identity.matches(id) }); return true }
    // Written to a temporary file and moved into place atomically.
    private fun write(values: List<WifiDeviceRecord>) { val bytes = json.encodeToString(ListSerializer(WifiDeviceRecord.serializer()), values).toByteArray(); require(bytes.size <= 65_536); val file = target(); check(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true); val temporary = File(file.parentFile, file.name + ".new"); try { FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }; Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } finally { temporary.delete() }; revision.value += 1 }
}
