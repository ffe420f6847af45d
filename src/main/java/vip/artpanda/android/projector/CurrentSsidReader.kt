/*
 * Callable wrapper that returns the platform's current SSID, or null when the platform gives none.
 */
package vip.artpanda.android.projector

internal class CurrentSsidReader(
    private val platform: HotspotPlatform,
) {
    suspend operator fun invoke(): String? =
        platform.currentSsid()
}
