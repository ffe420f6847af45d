/*
 * Stores the one DeletionRecord as AES-GCM-encrypted JSON in an AtomicFile in the no-backup
 * directory, with its own Keystore key, in the layout EncryptedSessionStore uses (a version byte,
 * the 12-byte IV, the ciphertext). Every failure except a missing file becomes SecureStorageFailure.
 */
package vip.artpanda.android.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Each method is synchronized on the instance, so within this process a read never overlaps a save
 * or a clear.
 */
class EncryptedDeletionStore(context: Context) : DeletionStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "account-deletion.v1"))
    private val alias = "artpanda.account-deletion.v1"

    /**
     * Returns the Keystore key under alias, or generates an AES-GCM key with no padding on first
     * use; if that entry is ever gone, a new key is made, any older file then fails to decrypt,
     * and read throws SecureStorageFailure.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized
    override fun read(): DeletionRecord? {
        // A missing file is the one case that returns null, meaning no deletion is in progress.
        if (!file.baseFile.exists()) return null
        return try {
            val bytes = file.readFully()
            // The floor is 1 version byte + 12 IV bytes + a 16-byte tag + at least 1 byte of JSON
            // = 30.
            require(bytes.size in 30..65536 && bytes[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 1, 12))
            // doFinal verifies the GCM tag, so a file with any byte changed fails here.
            val json = String(cipher.doFinal(bytes, 13, bytes.size - 13), Charsets.UTF_8)
            authJson.decodeFromString<DeletionRecord>(json).validate()
        } catch (_: Exception) {
            throw SecureStorageFailure()
        }
    }

    @Synchronized
    override fun save(record: DeletionRecord) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider picks one, and cipher.iv then carries it into the
            // file.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encrypted = cipher.doFinal(authJson.encodeToString(record).toByteArray(Charsets.UTF_8))
            val transaction = file.startWrite()
            try {
                transaction.write(byteArrayOf(1) + cipher.iv + encrypted)
                file.finishWrite(transaction)
            } catch (error: Exception) {
                // failWrite drops the partial write, so the previous record stays in place.
                file.failWrite(transaction)
                throw error
            }
        } catch (_: Exception) {
            throw SecureStorageFailure()
        }
    }

    @Synchronized
    override fun clear() {
        file.delete()
    }
}
