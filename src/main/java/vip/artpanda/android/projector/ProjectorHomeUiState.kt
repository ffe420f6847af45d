/*
 * loading starts true and mayObserveLan false, so LAN observation and automatic reconnect stay off
 * until both change.
 */
package vip.artpanda.android.projector

data class ProjectorHomeUiState(
    val workbench: WorkbenchUiState = WorkbenchUiState(devices = emptyList(), selectedName = ""),
    val connectedScene: Boolean = false,
    val loading: Boolean = true,
    val historyError: String? = null,
    val hotspot: HotspotUiState = HotspotUiState(),
    val mayObserveLan: Boolean = false
) { val showsWorkbench: Boolean get() = workbench.devices.isNotEmpty() }
