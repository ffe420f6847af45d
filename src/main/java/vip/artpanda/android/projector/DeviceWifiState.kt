/*
 * Holds an immutable snapshot of a projector's Wi-Fi setup state, and derives the network the
 * device reports joining through DeviceWifiPolicy from its network list and hotspot name.
 */
package vip.artpanda.android.projector

internal data class DeviceWifiState(
    val hotspotSsid: String,
    val phase: DeviceWifiPhase = DeviceWifiPhase.IDLE,
    val networks: List<DeviceWifiNetwork> = emptyList(),
    val fresh: Boolean = false,
    val lastReadAt: Long? = null,
    val hotspot: DeviceHotspotStatus = DeviceHotspotStatus.CHECKING,
    val phoneSsid: String? = null,
    val lanAddressHint: String = "",
    val pendingSsid: String? = null,
    val message: String? = null,
) {
    /**
     * Passes false to the policy unless the network list is fresh and the hotspot status is
     * usable.
     */
    val currentSsid: String?
        get() = DeviceWifiPolicy.currentSsid(networks, hotspotSsid, fresh && hotspot.usable)
    /**
     * Same lookup via the policy's two-argument form, ignoring freshness and hotspot status.
     */
    val lastReportedSsid: String?
        get() = DeviceWifiPolicy.currentSsid(networks, hotspotSsid)
}
