/*
 * Reads the hotspot platform's current SSID on demand; null is returned as is.
 */
package vip.artpanda.android.projector

private class SavedWifiReadbackSsid(private val platform: HotspotPlatform) {
    suspend operator fun invoke(): String? = platform.currentSsid()
}
