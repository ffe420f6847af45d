/*
 * Exposes the coordinator's discovery-selection connect as a callable object; the `isCurrent`
 * check passes through unchanged and the Boolean comes straight from the coordinator.
 */
package vip.artpanda.android.projector

internal class AdditionConnector(
    private val coordinator: DeviceCoordinator,
) {
    suspend operator fun invoke(
        discovered: DiscoveredProjector,
        isCurrent: suspend () -> Boolean,
    ): Boolean =
        coordinator.connectToDiscoverySelection(discovered, isCurrent)
}
