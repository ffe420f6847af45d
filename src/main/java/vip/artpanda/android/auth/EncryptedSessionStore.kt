/*
 * Stores one AccountSession as AES-GCM-encrypted JSON in an AtomicFile in the no-backup directory,
 * using a Keystore key under a fixed alias. save encrypts and writes atomically, read reverses it,
 * and clear deletes the file. All three lock the instance, and every failure except a missing file
 * becomes SecureStorageFailure.
 */
package vip.artpanda.android.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class EncryptedSessionStore(context: Context) : SessionStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "account-session.v1"))
    private val alias = "artpanda.account-session.v1"

    /**
     * Returns the existing Keystore key, or on first use creates an AES key restricted to GCM with
     * no padding.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    // File layout: one version byte, a 12-byte IV, then the AES-GCM ciphertext.
    @Synchronized
    override fun read(): AccountSession? {
        if (!file.baseFile.exists()) return null
        return try {
            val bytes = file.readFully()
            // The minimum of 30 is 1 version byte, 12 IV bytes, a 16-byte GCM tag and at least one
            // ciphertext byte.
            require(bytes.size in 30..65536)
            val input = ByteBuffer.wrap(bytes)
            require(input.get() == 1.toByte())
            val iv = ByteArray(12)
            input.get(iv)
            val encrypted = ByteArray(input.remaining())
            input.get(encrypted)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            authJson.decodeFromString<AccountSession>(
                String(cipher.doFinal(encrypted), Charsets.UTF_8),
            )
        } catch (_: Exception) {
            throw SecureStorageFailure()
        }
    }

    @Synchronized
    override fun save(session: AccountSession) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, because Keystore keys require randomized encryption by default, so
            // init draws a fresh 12-byte IV that is read back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val json = authJson.encodeToString(session).toByteArray(Charsets.UTF_8)
            val encrypted = cipher.doFinal(json)
            val bytes = byteArrayOf(1) + cipher.iv + encrypted
            // AtomicFile replaces the old session only on finishWrite, and failWrite discards the
            // partial write.
            val transaction = file.startWrite()
            try {
                transaction.write(bytes)
                file.finishWrite(transaction)
            } catch (error: Exception) {
                file.failWrite(transaction)
                throw error
            }
        } catch (_: Exception) {
            throw SecureStorageFailure()
        }
    }

    @Synchronized
    override fun clear(expectedId: String?) {
        // Given an id, the file is deleted only if the stored session matches. A corrupt file
        // throws from read here, and the reentrant lock allows this nested read.
        if (expectedId != null && read()?.id != expectedId) return
        file.delete()
    }
}
