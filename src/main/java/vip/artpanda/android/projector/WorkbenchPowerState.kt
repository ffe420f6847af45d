/*
 * Tracks projector power for one observation, with its LAN proof, reported power and shutdown
 * flags; display turns these into one dashboard value.
 */
package vip.artpanda.android.projector

data class WorkbenchPowerState(
    val observation: WorkbenchObservation? = null,
    val proofSource: WorkbenchObservation? = null,
    val proof: WifiDeviceRecord? = null,
    val power: ProjectorPowerDisplay = ProjectorPowerDisplay.UNKNOWN,
    val routerOnline: Boolean = false,
    val shuttingDown: Boolean = false,
    val shutdownRequested: Boolean = false,
    val shutdownReachable: Boolean? = null,
    val prompt: WorkbenchShutdownPrompt? = null,
    val message: String? = null,
    val reportedSsid: String? = null,
) {
    /**
     * LAN counts only if the observation accepts proofSource and proof carries the observation
     * record's device id.
     */
    val hasLan: Boolean get() = observation?.acceptsProof(proofSource) == true && proof != null && proof.identity.deviceId == observation.record?.identity?.deviceId
    fun display(hasBle: Boolean, ble: ObservedPower): ProjectorPowerDisplay = when {
        // Shutdown flags take precedence over LAN and BLE readings.
        shuttingDown -> ProjectorPowerDisplay.SHUTTING_DOWN
        // A requested shutdown that is known to be unreachable shows as standby.
        shutdownRequested -> if (shutdownReachable == false) ProjectorPowerDisplay.STANDBY else ProjectorPowerDisplay.SHUTDOWN_REQUESTED
        else -> ProjectorPowerDisplay.dashboard(hasLan, power, hasBle, ble)
    }
}
