package vip.artpanda.android.projector

/**
 * Suspends until the read request returns its raw response bytes.
 */
internal interface LanTransport {
    suspend fun read(request: LanReadRequest): ByteArray
}
