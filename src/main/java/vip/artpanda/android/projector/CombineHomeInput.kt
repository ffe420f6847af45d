/*
 * Returns a copy of the home input with hotspot, LAN, power and Bluetooth state replaced and other
 * fields unchanged; the Bluetooth state goes into `network`.
 */
package vip.artpanda.android.projector

internal suspend fun combineHomeInput(
    input: ProjectorHomeInput,
    hotspot: HotspotUiState,
    lan: LanConnectionState,
    power: PowerUiState,
    bluetooth: WorkbenchPowerState,
): ProjectorHomeInput =
    input.copy(
        hotspot = hotspot,
        lan = lan,
        power = power,
        network = bluetooth,
    )
