/*
 * Reads the current SSID from the platform, which may return null.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.readCurrentSsid(): String? =
    platform.currentSsid()
