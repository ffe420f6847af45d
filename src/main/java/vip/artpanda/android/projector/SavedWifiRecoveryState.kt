/*
 * Immutable snapshot of one saved Wi-Fi recovery, tied to a plan and to the power context it
 * started under.
 */
package vip.artpanda.android.projector

data class SavedWifiRecoveryState(
    val planId: String? = null,
    val context: PowerContext? = null,
    val phase: SavedWifiRecoveryPhase = SavedWifiRecoveryPhase.IDLE,
    val route: ProjectorNetworkConnection? = null,
    val verified: WifiDeviceRecord? = null,
    val message: String? = null,
    val needsPhoneWifi: Boolean = false,
    val wifi: ConnectedWifiObservation = ConnectedWifiObservation(),
    val checking: Boolean = false
) {
    val busy: Boolean
        get() = phase == SavedWifiRecoveryPhase.READING_BLE ||
            phase == SavedWifiRecoveryPhase.VERIFYING_LAN

    /**
     * Anything stale (a null or different context), still checking, busy or idle maps to CHECKING.
     * Only a READY state with both a verified record and a route enters the workbench. For
     * example, a FAILED state in the same context with Wi-Fi DISCONNECTED gives CONFIGURE, and any
     * other status gives RETRY.
     */
    internal fun actionAfterPower(current: PowerContext?): ConnectionWifiAction = when {
        current == null || context != current || checking || busy ||
            phase == SavedWifiRecoveryPhase.IDLE -> ConnectionWifiAction.CHECKING
        phase == SavedWifiRecoveryPhase.READY && verified != null && route != null ->
            ConnectionWifiAction.ENTER_WORKBENCH
        wifi.status == ConnectedWifiStatus.DISCONNECTED -> ConnectionWifiAction.CONFIGURE
        else -> ConnectionWifiAction.RETRY
    }
}
