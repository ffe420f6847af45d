package vip.artpanda.android.projector

/**
 * Phase and planId are read from the coordinator's current values at call time.
 */
private class ReconnectPlanApplier(private val model: DeviceViewModel) { operator fun invoke(base: WorkbenchWifiConfigurationInput, plan: SavedReconnectPlan): WorkbenchWifiConfigurationInput = base.copy(phase = model.coordinator.state.value.phase, planId = model.coordinator.savedReconnectPlan.value?.id) }
