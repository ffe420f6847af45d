package vip.artpanda.android.firmware

import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64

/** A new RSA test key, and its private half as the PEM file in [folder] that the firmware stand-in signs with (--key). */
internal fun testKey(folder: File): Pair<KeyPair, File> {
    val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val pem = File(folder, "test-key.pem").apply {
        writeText("-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(key.private.encoded)}\n-----END PRIVATE KEY-----\n")
    }
    return key to pem
}
