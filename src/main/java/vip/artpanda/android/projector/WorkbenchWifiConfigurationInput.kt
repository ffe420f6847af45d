/*
 * Immutable snapshot that the Wi-Fi configuration controller reads on each update; the defaults
 * describe an idle, unblocked state with no peer.
 */
package vip.artpanda.android.projector

data class WorkbenchWifiConfigurationInput(
    val selected: WorkbenchDevice?,
    val foreground: Boolean,
    val blocked: Boolean = false,
    val phase: DiscoveryPhase = DiscoveryPhase.IDLE,
    val peer: WifiLiveConnection? = null,
    val powerBusy: Boolean = false,
    val recoveryPlanId: String? = null,
)
