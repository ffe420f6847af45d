/*
 * Records the request's SSID as explicitly allowed in history and returns the saved names.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.allowExplicitSaved(request: HotspotJoinRequest): HotspotSavedNames =
    history.update { it.allowExplicit(request.ssid) }
