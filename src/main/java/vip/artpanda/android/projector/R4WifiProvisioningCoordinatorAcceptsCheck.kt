/*
 * Binds a connection and token to the coordinator's accepts check, so later callers can ask it
 * without arguments.
 */
package vip.artpanda.android.projector

internal class R4WifiProvisioningCoordinatorAcceptsCheck(
    private val coordinator: R4WifiProvisioningCoordinator,
    private val connection: WifiLiveConnection,
    private val token: Long,
) : suspend () -> Boolean {
    override suspend fun invoke() = coordinator.accepts(connection, token)
}
