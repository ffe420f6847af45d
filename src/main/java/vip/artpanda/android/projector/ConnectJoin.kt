/*
 * Passes the join request straight to the platform and returns its result.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.connectJoin(request: HotspotJoinRequest): HotspotJoinResult =
    platform.connect(request)
