/*
 * Holds a serializable route snapshot for a chosen projector and turns it into a WifiDeviceRecord
 * only after every field passes validation.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

/**
 * Identity hint for routing to a selected projector.  It contains LAN route material,
 * never an AP password or a Wi-Fi credential.
 */
@Serializable
data class SelectedProjectorSnapshot(
    val name: String,
    val ssid: String,
    val ipAddress: String,
    val deviceId: String,
    val peer: String? = null,
    val verifiedAtMillis: Long,
    val routingIdentifier: String? = null,
) {
    /**
     * Requires a non-empty name of at most 256 UTF-8 bytes, a deviceId of twelve uppercase hex
     * digits that are not all zero, and a positive verification time; peer and ssid are optional.
     */
    val complete: Boolean
        get() = name.isNotEmpty() &&
            name.toByteArray().size <= 256 &&
            ipAddress.let(ProjectorLanAddress::valid) &&
            deviceId.matches(Regex("[0-9A-F]{12}")) &&
            deviceId.any { it != '0' } &&
            verifiedAtMillis > 0 &&
            (peer == null || DeviceCatalog.validAddress(peer)) &&
            (ssid.isEmpty() || ProjectorProtocol.validSsid(ssid))

    /**
     * Returns null when incomplete. For deviceId "0011AABBCCDD", the hotspot SSID is "YM-BBCCDD",
     * and routerSsid is dropped if it is empty or equals that name.
     */
    fun routingHint(): WifiDeviceRecord? = if (complete) {
        WifiDeviceRecord(
            identity = ProjectorLanIdentity("HC15B200", "YM-${deviceId.takeLast(6)}", deviceId),
            hotspotSsid = "YM-${deviceId.takeLast(6)}",
            ipAddress = ipAddress,
            routerSsid = ssid.takeUnless { it.isEmpty() || it == "YM-${deviceId.takeLast(6)}" },
        )
    } else null
}
