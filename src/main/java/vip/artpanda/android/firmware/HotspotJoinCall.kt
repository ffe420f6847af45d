/*
 * Builds one join request for the given SSID and hands it to the platform, returning whatever
 * platform.connect reports.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.AndroidHotspotPlatform
import vip.artpanda.android.projector.HotspotJoinRequest
import vip.artpanda.android.projector.HotspotJoinResult

internal class HotspotJoinCall(
    private val platform: AndroidHotspotPlatform,
    private val ssid: String,
) {
    /** 请求加入设备热点。 */
    suspend operator fun invoke(): HotspotJoinResult =
        platform.connect(HotspotJoinRequest(ssid, "12345678", false))
}
