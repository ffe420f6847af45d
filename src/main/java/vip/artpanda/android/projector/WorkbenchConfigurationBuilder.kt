/*
 * Builds Wi-Fi configuration input from the selected workbench, flag pair, device phase and peer,
 * plus a flag set while power is WAITING or CHECKING.
 */
package vip.artpanda.android.projector

internal class WorkbenchConfigurationBuilder { operator fun invoke(home: ProjectorHomeUiState, device: DeviceUiState, peer: WifiLiveConnection?, power: PowerUiState, pair: Pair<Boolean, Boolean>): WorkbenchWifiConfigurationInput = WorkbenchWifiConfigurationInput(home.workbench.selected, pair.first, pair.second, device.phase, peer, power.snapshot.phase == PowerPhase.WAITING || power.observed == ObservedPower.CHECKING) }
