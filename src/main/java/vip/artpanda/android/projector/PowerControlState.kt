/*
 * Immutable state for power control, replaced by copying. The derived flags combine connection,
 * phase and busy markers into single enable checks. canRead and canWake need a null record while
 * canShutdown needs one, so shutdown never shares a state with read or wake.
 */
package vip.artpanda.android.projector

data class PowerControlState(
    val record: WifiDeviceRecord? = null,
    val device: DiscoveredProjector? = null,
    val phase: DiscoveryPhase = DiscoveryPhase.IDLE,
    val display: ProjectorPowerDisplay = ProjectorPowerDisplay.UNKNOWN,
    val snapshot: PowerSnapshot = PowerSnapshot(),
    val connected: Boolean = false,
    val querying: Boolean = false,
    val readingIdentity: Boolean = false,
    val explicitOnReceipt: Boolean = false,
    val shuttingDown: Boolean = false,
    val onFailure: PowerFailure? = null,
    val message: String? = null,
    val readMessage: String? = null,
    val prompt: PowerControlPrompt? = null,
    val finished: Boolean = false,
    val accountExpired: Boolean = false
) {
    val connecting: Boolean get() =
        phase == DiscoveryPhase.CONNECTING || phase == DiscoveryPhase.VALIDATING
    /**
     * A WAITING power snapshot also counts as busy, so a pending power request disables read, wake
     * and shutdown alike.
     */
    val busy: Boolean get() =
        connecting || querying || readingIdentity || shuttingDown || snapshot.phase == PowerPhase.WAITING
    val canRead: Boolean get() = connected && !busy && record == null
    val canWake: Boolean get() =
        connected && record == null && !busy && display.canOfferExplicitWake
    val canShutdown: Boolean get() =
        record != null && display.canShutDown && !busy
}
