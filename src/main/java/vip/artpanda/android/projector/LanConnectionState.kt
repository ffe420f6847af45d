/*
 * Holds one LAN connection snapshot. The phase starts as IDLE, and the hotspot SSID, ready record
 * and message start as null.
 */
package vip.artpanda.android.projector

data class LanConnectionState(
    val phase: LanConnectionPhase = LanConnectionPhase.IDLE,
    val hotspotSsid: String? = null,
    val ready: WifiDeviceRecord? = null,
    val message: String? = null,
)
