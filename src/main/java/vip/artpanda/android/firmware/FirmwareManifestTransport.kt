/*
 * Fetches a manifest by relative path and returns the raw response, undecoded.
 */
package vip.artpanda.android.firmware

interface FirmwareManifestTransport {
    suspend fun read(relativePath: String): FirmwareManifestResponse
}
