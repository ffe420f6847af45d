/*
 * Wraps coordinator.reconnectSavedPlan as a function value from a saved plan to Boolean.
 */
package vip.artpanda.android.projector

private class ReconnectSavedPlanRef(private val coordinator: DeviceCoordinator) : (SavedReconnectPlan) -> Boolean {
    override fun invoke(p: SavedReconnectPlan): Boolean = coordinator.reconnectSavedPlan(p)
}
