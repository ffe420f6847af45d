/*
 * Saves the current SSID in history, passing it as both arguments to remember.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.rememberCurrent(current: String): HotspotSavedNames =
    history.update { it.remember(current, current) }
