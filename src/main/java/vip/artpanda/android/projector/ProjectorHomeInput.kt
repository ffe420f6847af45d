/*
 * Bundles session and account strings with history, device, connection, recovery, power and
 * network state into one value; only session and account are required, and peer, plan, focused and
 * suppressed default to null.
 */
package vip.artpanda.android.projector

/**
 * Being a data class, copy yields changed snapshots, and equality compares all fifteen properties.
 */
data class ProjectorHomeInput(
    val session: String,
    val account: String,
    val history: ProjectorHomeHistory = ProjectorHomeHistory(),
    val flow: ProjectorHomeFlow = ProjectorHomeFlow(),
    val devices: DeviceUiState = DeviceUiState(),
    val peer: WifiLiveConnection? = null,
    val plan: SavedReconnectPlan? = null,
    val recovery: SavedWifiRecoveryState = SavedWifiRecoveryState(),
    val reconnect: SavedReconnectState = SavedReconnectState(),
    val hotspot: HotspotUiState = HotspotUiState(),
    val lan: LanConnectionState = LanConnectionState(),
    val power: PowerUiState = PowerUiState(),
    val network: WorkbenchPowerState = WorkbenchPowerState(),
    val focused: String? = null,
    val suppressed: String? = null,
)
