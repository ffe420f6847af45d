/*
 * Adds a suspending command call to the Wi-Fi transport that returns the raw response bytes.
 */
package vip.artpanda.android.projector

internal interface LanControlTransport : LanWifiTransport {
    suspend fun command(request: LanCommandRequest): ByteArray
}
