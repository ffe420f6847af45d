/*
 * Stores one JSON ticket per device under a folder named by the active account, and acts only for
 * the session passed to activate. Call activate before load, save or clear; after deactivate with
 * that session, load returns null and save and clear return false. save writes a sibling .new
 * file, syncs it, then atomically moves it over the target. Every public method is synchronized,
 * so session, account and files change together.
 */
package vip.artpanda.android.projector

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Keeps Wi-Fi removal tickets on disk, one folder per active account. */
internal class WifiRemovalStore(
    private val root: File,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private var session: String? = null
    private var account: String? = null

    @Synchronized fun activate(session: String, account: String) {
        // Throws before any state changes if account is not in UUID form, since it becomes a
        // folder name.
        UUID.fromString(account)
        this.session = session
        this.account = account
    }

    @Synchronized fun deactivate(session: String) {
        if (this.session == session) {
            this.session = null
            this.account = null
        }
    }

    private fun file(deviceId: String): File {
        // Accepts exactly twelve uppercase hex digits, not all zero, e.g. 00A1B2C3D4E5, so the id
        // only ever forms a plain file name.
        require(deviceId.matches(Regex("[0-9A-F]{12}")) && deviceId.any { it != '0' })
        val currentAccount = checkNotNull(account) { "No account" }
        return File(File(root, currentAccount), "$deviceId.json")
    }

    @Synchronized fun load(session: String, deviceId: String): WifiRemovalTicket? {
        if (this.session != session) return null
        return runCatching {
            val file = file(deviceId)
            // This return leaves load itself with null, and files over 4096 bytes are never read.
            if (!file.isFile || file.length() > 4096L) return null
            json.decodeFromString<WifiRemovalTicket>(file.readText(Charsets.UTF_8))
                .takeIf { it.owner == account && it.deviceId == deviceId }
        }.getOrNull()
    }

    @Synchronized fun save(session: String, ticket: WifiRemovalTicket): Boolean {
        if (this.session != session || ticket.owner != account) return false
        val file = file(ticket.deviceId)
        check(file.parentFile.mkdirs() || file.parentFile.isDirectory)
        val partial = File(file.parentFile, "${file.name}.new")
        try {
            FileOutputStream(partial).use { stream ->
                stream.write(json.encodeToString<WifiRemovalTicket>(ticket).toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            Files.move(
                partial.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (throwable: Throwable) {
            partial.delete()
            throw throwable
        }
        partial.delete()
        return true
    }

    @Synchronized fun clear(session: String, deviceId: String): Boolean {
        if (this.session != session) return false
        val file = file(deviceId)
        check(!file.exists() || file.delete())
        return true
    }
}
