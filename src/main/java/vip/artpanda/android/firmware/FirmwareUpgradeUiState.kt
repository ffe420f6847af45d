/*
 * Screen state: the upgrade phase, Idle by default, and the latest device.
 */
package vip.artpanda.android.firmware

data class FirmwareUpgradeUiState(
    val phase: FirmwareUpgradePhase = FirmwareUpgradePhase.Idle,
    val latestDevice: FirmwareDevice? = null
)
