/*
 * Forwards a hotspot target, home Wi-Fi snapshot and id to the runtime's router lookup, passing a
 * null result straight through to the caller.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projection.ProjectionWifiSnapshot

private class FindRouterRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(
        target: FirmwareHotspotTarget,
        home: ProjectionWifiSnapshot,
        id: String,
    ): String? = runtime.findRouter(target = target, home = home, id = id)
}
