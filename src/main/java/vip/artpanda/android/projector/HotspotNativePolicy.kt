/*
 * Chooses, from API level and device state, which permissions to request, how ready joining is,
 * and when settings are needed.
 */
package vip.artpanda.android.projector

import android.Manifest

internal object HotspotNativePolicy {
    fun permissions(api: Int): List<String> = buildList {
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (api >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    fun access(
        api: Int,
        hasWifi: Boolean,
        wifiEnabled: Boolean,
        fine: Boolean,
        nearby: Boolean,
        location: Boolean
    ) = when {
        !hasWifi -> HotspotAccess.UNSUPPORTED
        !wifiEnabled -> HotspotAccess.WIFI_OFF
        // Checks run top-down, so Wi-Fi off wins; `&&` binds tighter, so nearby counts only from
        // API 33.
        !fine || api >= 33 && !nearby -> HotspotAccess.PERMISSION_REQUIRED
        !location -> HotspotAccess.LOCATION_OFF
        api < 29 -> HotspotAccess.SYSTEM_SETTINGS
        else -> HotspotAccess.READY
    }

    /**
     * Below API 29, or a secured passphrase holding any character outside space..tilde, such as an
     * accented letter.
     */
    fun needsSettings(api: Int, request: HotspotJoinRequest): Boolean =
        api < 29 || !request.isOpen && request.passphrase.orEmpty().any { it !in ' '..'~' }
}
