/*
 * Flow collector that hands each emitted configuration input to the workbench Wi-Fi configuration
 * controller's update.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

private class WorkbenchConfigurationCollector(private val controller: WorkbenchWifiConfigurationController): FlowCollector<WorkbenchWifiConfigurationInput> { override suspend fun emit(value: WorkbenchWifiConfigurationInput) = controller.update(value) }
