/*
 * A serializable record pairs a projector's LAN identity with its hotspot SSID and IP address;
 * routingHint builds one from a live connection, and valid checks any record against the same id,
 * hotspot and address rules.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

@Serializable
data class WifiDeviceRecord(
    val identity: ProjectorLanIdentity,
    val hotspotSsid: String,
    val ipAddress: String,
    val routerSsid: String? = null,
    val lastLanAddress: String? = null,
) {
    /**
     * True only for product HC15B200 with a twelve-character uppercase hex id that is not all
     * zeros, a hotspot name matching the identity, and a valid IP address.
     */
    val valid: Boolean
        get() = identity.product == "HC15B200" &&
            identity.deviceId.matches(Regex("[0-9A-F]{12}")) &&
            identity.deviceId.any { it != '0' } &&
            identity.matchesHotspot(hotspotSsid) &&
            ProjectorLanAddress.valid(ipAddress)

    companion object {
        // Builds a record from the connection's device id and address; null if either is unusable.
        fun routingHint(connection: ProjectorNetworkConnection): WifiDeviceRecord? {
            val id = ProjectorProtocol.normalizeId(connection.deviceId)
            if (!id.matches(Regex("[0-9A-F]{12}")) || id.all { it == '0' } || !ProjectorLanAddress.valid(connection.ipAddress)) {
                return null
            }
            // The hotspot name ends in the id's last six hex digits, so id 0A1B2C3D4E5F gives
            // YM-3D4E5F.
            val ssid = "YM-" + id.takeLast(6)
            // routerSsid is left null when the connection's SSID is empty or is the projector's
            // own hotspot, and lastLanAddress keeps its null default.
            return WifiDeviceRecord(
                identity = ProjectorLanIdentity(
                    product = "HC15B200",
                    deviceName = ssid,
                    deviceId = id,
                ),
                hotspotSsid = ssid,
                ipAddress = connection.ipAddress,
                routerSsid = connection.ssid.takeUnless { it.isEmpty() || it == ssid },
            )
        }
    }
}
