/*
 * Removes one SSID from saved history and returns the resulting saved names.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.forgetSaved(ssid: String): HotspotSavedNames =
    history.update { it.forget(ssid) }
