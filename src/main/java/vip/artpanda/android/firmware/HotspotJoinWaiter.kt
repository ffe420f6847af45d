/*
 * Waits on the runtime's readiness check for one SSID.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.delay
import vip.artpanda.android.projector.AndroidHotspotPlatform

internal class HotspotJoinWaiter(
    private val platform: AndroidHotspotPlatform,
    private val ssid: String,
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    /** 轮询热点是否可达，直到可达才返回。 */
    suspend operator fun invoke(): Boolean {
        var ready = runtime.connectReady(platform, ssid)
        // Polls every 250 ms with no limit, so only cancellation during delay or an exception from
        // connectReady ends a wait that never becomes ready.
        while (!ready) {
            delay(250)
            ready = runtime.connectReady(platform, ssid)
        }
        // Always true, since the loop exits only once ready.
        return true
    }
}
