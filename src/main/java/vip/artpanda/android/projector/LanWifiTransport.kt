package vip.artpanda.android.projector

/**
 * Adds a suspending Wi-Fi submission that returns raw response bytes.
 */
internal interface LanWifiTransport : LanTransport {
    @Throws(LanException::class)
    suspend fun submit(request: LanWifiSubmission): ByteArray
}
