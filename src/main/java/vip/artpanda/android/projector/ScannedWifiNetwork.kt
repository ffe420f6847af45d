/*
 * Holds one Wi-Fi scan result as raw BSSID and SSID bytes, derives the decoded SSID and
 * selectability from them, and gives the byte arrays content-based equality.
 */
package vip.artpanda.android.projector

data class ScannedWifiNetwork(
    val bssid: ByteArray,
    val rssi: Int,
    val security: Int,
    val channel: Int,
    val ssidBytes: ByteArray
) {
    val ssid: String?
        get() = WifiWire.utf8(ssidBytes)

    val requiresPassword: Boolean
        get() = security != 0

    /**
     * A network without a decodable SSID, or with a channel or security code outside these ranges,
     * cannot be selected.
     */
    val selectable: Boolean
        get() = ssid != null && channel in 1..14 &&
            security in 0..3 &&
            WifiApiProtocol.supportedText(ssidBytes)

    override fun equals(other: Any?): Boolean =
        other is ScannedWifiNetwork &&
            bssid.contentEquals(other.bssid) &&
            rssi == other.rssi &&
            security == other.security &&
            channel == other.channel &&
            ssidBytes.contentEquals(other.ssidBytes)

    /**
     * Hashes only the BSSID and SSID, both of which equals also compares, so equal networks always
     * hash alike.
     */
    override fun hashCode(): Int = bssid.contentHashCode() * 31 + ssidBytes.contentHashCode()

    // Leaves out the BSSID and SSID.
    override fun toString(): String =
        "ScannedWifiNetwork(rssi=$rssi, security=$security, channel=$channel)"
}
