/*
 * Pairs a discovered projector with its SSID, IP address and device id.
 */
package vip.artpanda.android.projector

data class ProjectorNetworkConnection(
    val device: DiscoveredProjector,
    val ssid: String,
    val ipAddress: String,
    val deviceId: String,
)
