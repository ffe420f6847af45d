/*
 * Wraps the hotspot platform's SSID lookup as a suspending function returning a nullable String.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projector.AndroidHotspotPlatform

internal class BeginProjectionLanSsid(
    private val receiver: AndroidHotspotPlatform,
) : suspend () -> String? {
    override suspend fun invoke() = receiver.currentSsid()
}
