/*
 * Holds the hotspot screen state as immutable data; busy, connectedSsid, devices and
 * showsWorkbench are recomputed from phase and the SSID fields on every read.
 */
package vip.artpanda.android.projector

data class HotspotUiState(
	val phase: HotspotPhase = HotspotPhase.IDLE,
	val selectedSsid: String? = null,
	val knownSsids: List<String> = emptyList(),
	val message: String? = null,
	val access: HotspotAccess = HotspotAccess.READY
) {
	val busy: Boolean
		get() = phase in setOf(HotspotPhase.SELECTING, HotspotPhase.JOINING, HotspotPhase.VERIFYING)

	/**
	 * Yields selectedSsid only in JOINED; while selecting, joining or verifying it stays null.
	 */
	val connectedSsid: String?
		get() = selectedSsid.takeIf { phase == HotspotPhase.JOINED }

	val devices: List<String>
		get() = HotspotDeviceSelection(knownSsids, connectedSsid).ssids

	val showsWorkbench: Boolean
		get() = devices.isNotEmpty()
}
