/*
 * Finds a device's router-side IP address with LanRouteRecovery, passing the hints after the first
 * two plus the candidates, the runtime's route check as validation and the LAN identity probe as
 * the probe.
 */
package vip.artpanda.android.firmware

import android.os.SystemClock
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanRouteRecovery
import vip.artpanda.android.projector.ProjectorLanClient
import vip.artpanda.android.projector.WifiDeviceRecord

internal suspend fun findRouterIp(
    record: WifiDeviceRecord,
    hints: List<String>,
    candidates: List<String>,
    lan: ProjectorLanClient,
    runtime: AccountHotspotFirmwareRuntime,
    target: FirmwareHotspotTarget,
    wifi: ProjectionWifiSnapshot,
): String? = try {
    LanRouteRecovery { SystemClock.elapsedRealtime() }.resolve(
        record = record,
        currentSsid = null,
        localCandidates = hints
            .drop(2) + candidates,
        validate = { runtime.requireRoute(target, wifi) },
        probe = lan::probeIdentity,
    ).ipAddress
} catch (error: LanException) {
    // An unavailable route returns null, and every other LanException kind is rethrown.
    if (error.kind == LanError.ROUTE_UNAVAILABLE) null else throw error
}
