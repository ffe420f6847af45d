/*
 * State of one Wi-Fi list load, holding phase, scan snapshot, device replies, verified identity
 * and any failure.
 */
package vip.artpanda.android.projector

data class WifiListState(
    val phase: WifiListPhase = WifiListPhase.IDLE,
    val snapshot: WifiScanSnapshot? = null,
    val capabilities: WifiApiReply? = null,
    val currentStatus: WifiApiReply? = null,
    val verifiedIdentity: String? = null,
    val failure: WifiListFailure? = null,
) {
    val networks: List<ScannedWifiNetwork> get() = snapshot?.networks.orEmpty()
    /**
     * A missing capabilities reply or a null flag counts as unsupported.
     */
    val supportsR4: Boolean get() = capabilities?.supportsProvisioning == true
}
