package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow

internal interface HotspotPlatform {
    fun access(): HotspotAccess
    val changes: Flow<Unit>
    suspend fun currentSsid(): String?
    // Called on the io dispatcher before a named join; nothing to set up on this platform.
    fun prepare(request: HotspotJoinRequest) {}
    suspend fun connect(request: HotspotJoinRequest): HotspotJoinResult
    fun cancelPending()
    fun release()
}
