/*
 * Keeps one account's profile JSON and avatar cache under noBackupFilesDir/profiles/<accountId>,
 * guarded by the session id that activated it. activate must run before any read or write;
 * deactivate or forgetAccount clear the state, after which calls with an old session id return
 * null or do nothing. Avatar caching follows the URL chosen through selectAvatar: saveAvatar
 * stores bytes only for that URL, and cachedAvatar returns nothing until one is selected. State
 * changes and file access in the public and internal methods run under the instance lock.
 */
package vip.artpanda.android.profile

import android.content.Context
import vip.artpanda.android.auth.AccountProfile
import vip.artpanda.android.auth.authJson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class ProfileLocalStore(context: Context) {
    private val root = File(context.noBackupFilesDir, "profiles")
    private var session: String? = null
    private var account: String? = null
    private var avatarUrl: String? = null

    @Synchronized fun activate(sessionId: String, accountId: String) {
        // Throws for an account id that is not a UUID string, before it is ever used as a
        // directory name.
        UUID.fromString(accountId)
        session = sessionId; account = accountId; avatarUrl = null
    }

    @Synchronized fun deactivate(sessionId: String) {
        if (session == sessionId) { session = null; account = null; avatarUrl = null }
    }

    @Synchronized fun forgetAccount(accountId: String) {
        if (account == accountId) { session = null; account = null; avatarUrl = null }
    }

    /**
     * Throws IllegalStateException when no account is active; the session checks in callers keep
     * this from being reached.
     */
    private fun target(name: String) = File(root, account ?: error("No account")).let { File(it, name) }

    @Synchronized fun profile(sessionId: String): AccountProfile? {
        if (session != sessionId) return null
        // A missing, unreadable or undecodable file yields null, as does a stored profile whose
        // publicId differs from the active account.
        return runCatching {
            authJson.decodeFromString(AccountProfile.serializer(), target("profile.json").readText())
        }.getOrNull()?.takeIf { it.publicId == account }
    }

    @Synchronized fun saveProfile(sessionId: String, profile: AccountProfile) {
        // Calls from a stale session or with a profile for another account are dropped silently.
        if (session != sessionId || profile.publicId != account) return
        write(target("profile.json"), authJson.encodeToString(AccountProfile.serializer(), profile).toByteArray())
    }

    @Synchronized fun selectAvatar(sessionId: String, url: String?) {
        if (session != sessionId) return
        // Null or whitespace-only URLs clear the selection and delete the cached file.
        avatarUrl = url?.trim()?.takeIf(String::isNotEmpty)
        if (avatarUrl == null) target("avatar.bin").delete()
    }

    // The avatar file holds the source URL (modified UTF-8) followed by the raw image bytes.
    @Synchronized internal fun cachedAvatar(sessionId: String): CachedAvatar? {
        if (session != sessionId || avatarUrl == null) return null
        return runCatching {
            // Files over the size cap fail here and read as no avatar.
            val bytes = target("avatar.bin").readBytes(); require(bytes.size <= 8_396_800)
            DataInputStream(bytes.inputStream()).use { CachedAvatar(it.readUTF(), it.readBytes()) }
        }.getOrNull()
    }

    @Synchronized fun saveAvatar(sessionId: String, url: String, bytes: ByteArray) {
        // Bytes fetched for a URL that is no longer selected are discarded.
        if (session != sessionId || avatarUrl != url) return
        val data = ByteArrayOutputStream()
        DataOutputStream(data).use { it.writeUTF(url); it.write(bytes) }
        write(target("avatar.bin"), data.toByteArray())
    }

    // Writes to a sibling ".new" file, syncs it, then atomically replaces the target.
    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.new")
        // After a successful move the temp file no longer exists; on failure the finally block
        // removes the partial copy.
        try {
            FileOutputStream(temp).use { it.write(bytes); it.fd.sync() }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temp.delete() }
    }
}
