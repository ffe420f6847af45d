/*
 * A snapshot of one provisioning attempt. Its defaults describe an idle attempt with no SSID and
 * no pending checkpoint, status or ready connection.
 */
package vip.artpanda.android.projector

data class WifiProvisionState(
    val phase: WifiProvisionPhase = WifiProvisionPhase.IDLE, val ssid: String = "",
    val progressTitle: String? = null, val message: String? = null,
    val recovery: WifiRecovery = WifiRecovery.REENTER_WIFI,
    val pending: WifiCheckpoint? = null,
    val currentStatus: WifiApiReply? = null, val ready: ProjectorNetworkConnection? = null,
) { val busy get() = phase == WifiProvisionPhase.SENDING || phase == WifiProvisionPhase.WAITING }
