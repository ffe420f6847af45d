/*
 * Immutable record of a power transaction's phase, observed power, reported device state and
 * failure.
 */
package vip.artpanda.android.projector

data class PowerSnapshot(
    val phase: PowerPhase = PowerPhase.IDLE,
    val observed: ObservedPower = ObservedPower.UNKNOWN,
    val reported: ProjectorPowerProtocol.DeviceState? = null,
    val failure: PowerFailure? = null,
)
