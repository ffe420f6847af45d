/*
 * Describes one Wi-Fi network known to a device, with two derived properties.
 */
package vip.artpanda.android.projector

data class DeviceWifiNetwork(
    val index: Int,
    val ssid: String,
    val bssid: String,
    val connected: Boolean,
    val signalLevel: Int,
    val encrypted: Boolean,
    val saved: Boolean,
    val encryptionType: String,
    val frequency: String?,
    val ipAddress: String?,
) {
    /**
     * Any negative index makes this false, so index -1 is not provisionable.
     */
    val provisionable: Boolean get() = index >= 0
    /**
     * Combines index, bssid and ssid so that networks sharing an SSID stay distinct.
     */
    val id: String get() = "$index-$bssid-$ssid"
}
