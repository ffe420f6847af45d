/*
 * Reads a firmware version for one endpoint on behalf of a probe job. The hotspot endpoint records
 * the probe on the controller and reads through the hotspot without a time limit, while every
 * other endpoint reads directly under withTimeout.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout
import vip.artpanda.android.firmware.FirmwareHotspotController.VersionRead

internal class ProbeVersionRead(
    private val controller: FirmwareHotspotController,
    private val thisProbe: Job,
    private val target: FirmwareHotspotTarget,
) : suspend (FirmwareEndpoint) -> VersionRead {
    override suspend fun invoke(endpoint: FirmwareEndpoint): VersionRead =
        when (endpoint) {
            FirmwareEndpoint.HOTSPOT -> {
                // Set before the hotspot read, so the field already holds this probe while that
                // read is suspended.
                controller.systemWifiProbe = thisProbe
                controller.effects.trace("version_wifi hotspot_requested")
                VersionRead(controller.effects.readViaHotspot(target))
            }

            else -> VersionRead(
                withTimeout(24_000) {
                    controller.effects.readVersion(endpoint, target.deviceId)
                },
            )
        }
}
