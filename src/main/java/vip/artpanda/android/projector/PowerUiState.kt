/*
 * Bundles the power snapshot, polling flag and message, and derives the observed power and
 * connection card action from them.
 */
package vip.artpanda.android.projector

data class PowerUiState(
    val context: PowerContext? = null,
    val snapshot: PowerSnapshot = PowerSnapshot(),
    val polling: Boolean = false,
    val lastPolled: ProjectorPowerProtocol.DeviceState? = null,
    val message: String? = null,
) {
    val observed: ObservedPower
        get() = snapshot.observed

    /**
     * Polling no longer counts once the device is observed RUNNING.
     */
    val action: ConnectionCardAction
        get() = ConnectionCardAction.resolve(
            observed = observed,
            busy = snapshot.phase == PowerPhase.WAITING,
            polling = polling && observed != ObservedPower.RUNNING,
        )
}
