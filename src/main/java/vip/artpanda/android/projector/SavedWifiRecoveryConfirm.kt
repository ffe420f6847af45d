/*
 * Forwards identity confirmation for an address within a power context to the coordinator and
 * returns its Boolean result.
 */
package vip.artpanda.android.projector

private class SavedWifiRecoveryConfirm(private val coordinator: DeviceCoordinator) {
    suspend operator fun invoke(scope: PowerContext, address: String): Boolean =
        coordinator.confirmIdentity(scope, address)
}
