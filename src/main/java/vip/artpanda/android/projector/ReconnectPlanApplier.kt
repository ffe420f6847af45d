package vip.artpanda.android.projector

/**
 * Phase is read from the coordinator's current value at call time; planId comes from the given plan.
 */
private class ReconnectPlanApplier(private val model: DeviceViewModel) { operator fun invoke(base: WorkbenchWifiConfigurationInput, plan: SavedReconnectPlan): WorkbenchWifiConfigurationInput = base.copy(phase = model.coordinator.state.value.phase, planId = plan.id) }
