/*
 * Exposes the recovery's phone SSID lookup as a suspend callable that takes a coroutine scope.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

private class HotspotSsidProbe(private val recovery: SavedWifiRecovery) {
    suspend operator fun invoke(scope: CoroutineScope): String? = recovery.phoneSsid()
}
