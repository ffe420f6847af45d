/*
 * Describes a hotspot target by device id, name and SSID, with an optional peer address.
 */
package vip.artpanda.android.firmware

data class FirmwareHotspotTarget(
    val deviceId: String,
    val name: String,
    val ssid: String,
    val connectionKey: String = "",
    val peerAddress: String? = null,
)
