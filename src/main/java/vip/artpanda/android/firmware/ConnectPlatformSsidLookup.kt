/*
 * Adapts the platform's current SSID lookup to a suspending function that takes a coroutine scope,
 * which it ignores.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.CoroutineScope
import vip.artpanda.android.projector.AndroidHotspotPlatform

private class ConnectPlatformSsidLookup(
    private val platform: AndroidHotspotPlatform,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = platform.currentSsid()
}
