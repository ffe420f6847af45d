package vip.artpanda.android.projector

/**
 * Adds a suspending forget request that returns raw response bytes.
 */
internal interface LanWifiRemovalTransport : LanControlTransport {
    suspend fun forget(request: LanForgetRequest): ByteArray
}
