/*
 * Reads the firmware version at a fixed hotspot address. It retries one time, after 600 ms, only
 * for transport, route-unavailable or hotspot-not-connected failures.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.delay
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

/** Retries once after a short pause when the hotspot route or transport fails. */
internal suspend fun readViaHotspot(
    runtime: AccountHotspotFirmwareRuntime,
    target: FirmwareHotspotTarget,
): FirmwareVersionVerdict {
    try {
        return readVersion(runtime, target)
    } catch (failure: LanException) {
        // LanExceptions of any other kind are rethrown unchanged. Exceptions that are not
        // LanExceptions are never caught here.
        if (failure.kind !in setOf(
                LanError.TRANSPORT,
                LanError.ROUTE_UNAVAILABLE,
                LanError.HOTSPOT_NOT_CONNECTED,
            )
        ) {
            throw failure
        }
        delay(600)
    }
    // The second attempt has no handler, so its failure reaches the caller.
    return readVersion(runtime, target)
}

private suspend fun readVersion(
    runtime: AccountHotspotFirmwareRuntime,
    target: FirmwareHotspotTarget,
): FirmwareVersionVerdict = runtime.reader.readVersion("192.168.68.1", target.deviceId) {
    runtime.requireCurrent(target.deviceId)
}
