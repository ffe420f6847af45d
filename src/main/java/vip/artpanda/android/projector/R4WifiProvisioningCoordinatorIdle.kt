/*
 * Returns Unit at once, for places that require a suspend step.
 */
package vip.artpanda.android.projector

// No-op suspend action.
internal class R4WifiProvisioningCoordinatorIdle : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
