/*
 * Holds one manifest fetch result: a status code, the URL and raw body bytes.
 */
package vip.artpanda.android.firmware

data class FirmwareManifestResponse(val status: Int, val url: String, val bytes: ByteArray)
