/*
 * Wraps platform Wi-Fi queries; isWifiConnected returns null unless overridden.
 */
package vip.artpanda.android.projector

interface PhoneWifiPlatform {
    fun access(): PhoneWifiAccess

    suspend fun currentSsid(): String?

    fun isWifiConnected(): Boolean? = null
}
