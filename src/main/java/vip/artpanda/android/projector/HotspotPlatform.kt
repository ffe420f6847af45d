package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow

internal interface HotspotPlatform {
    fun access(): HotspotAccess
    val changes: Flow<Unit>
    suspend fun currentSsid(): String?
    suspend fun connect(request: HotspotJoinRequest): HotspotJoinResult
    fun cancelPending()
    fun release()
}
