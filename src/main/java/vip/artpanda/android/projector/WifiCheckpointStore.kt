/*
 * Persists one WifiCheckpoint per peer address as a small JSON file in a directory named after the
 * active account. activate must run first: load, save and clear act only when their session
 * argument matches the active one, and deactivate clears that state only for the matching session.
 * Every public method is synchronized on the instance because they share the session and account
 * fields. save writes a temporary file, syncs it, moves it into place atomically and reads it
 * back.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID

class WifiCheckpointStore(private val root: File) : WifiTransactionStore {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var session: String? = null
    private var account: String? = null

    @Synchronized override fun activate(session: String, account: String) {
        // Throws for a non-UUID account before any state changes.
        UUID.fromString(account)
        this.session = session; this.account = account
    }

    @Synchronized override fun deactivate(session: String) {
        if (this.session == session) { this.session = null; account = null }
    }

    private fun file(peer: String): File {
        require(DeviceCatalog.validAddress(peer))
        val scope = account ?: error("No account")
        // For example, peer "AA:BB:CC:11:22:33" maps to "wifi-pending-AABBCC112233.json".
        return File(File(root, scope), "wifi-pending-${peer.replace(":", "").uppercase(Locale.ROOT)}.json")
    }

    @Synchronized override fun load(session: String, peer: String): WifiCheckpoint? {
        if (this.session != session || !DeviceCatalog.validAddress(peer)) return null
        return runCatching {
            val source = file(peer)
            // This return exits load itself; files over 2048 bytes count as absent.
            if (!source.isFile || source.length() > 2048L) return null
            val value = json.decodeFromString<WifiCheckpoint>(source.readText(Charsets.UTF_8))
            // Read or parse errors are swallowed by getOrNull and also yield null.
            if (value.valid && value.matches(peer, account.orEmpty())) value else null
        }.getOrNull()
    }

    @Synchronized override fun save(session: String, checkpoint: WifiCheckpoint) {
        if (this.session != session || checkpoint.accountId != account || !checkpoint.valid) {
            throw WifiApiException(WifiApiError.CHECKPOINT_FAILED)
        }
        try {
            val bytes = json.encodeToString(checkpoint).toByteArray(Charsets.UTF_8)
            check(bytes.size <= 2048)
            val destination = file(checkpoint.peer)
            // mkdirs returns false when the directory already exists, hence the isDirectory
            // fallback.
            check(destination.parentFile?.mkdirs() == true || destination.parentFile?.isDirectory == true)
            val temporary = File(destination.parentFile, "${destination.name}.new")
            try {
                FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
                Files.move(
                    temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
                // Reading back confirms the stored bytes before save returns.
                check(destination.readBytes().contentEquals(bytes))
            } finally {
                temporary.delete()
            }
        } catch (failure: Exception) {
            // Every failure, including failed checks, surfaces as CHECKPOINT_FAILED.
            throw WifiApiException(WifiApiError.CHECKPOINT_FAILED)
        }
    }

    @Synchronized override fun clear(session: String, checkpoint: WifiCheckpoint) {
        // Deletes only when the stored checkpoint still equals the given one.
        if (this.session != session || load(session, checkpoint.peer) != checkpoint) return
        val destination = file(checkpoint.peer)
        if (destination.exists()) check(destination.delete())
    }
}
