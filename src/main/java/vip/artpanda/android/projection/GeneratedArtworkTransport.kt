package vip.artpanda.android.projection

/** Fetches the bytes of a generated artwork layer from its address. */
interface GeneratedArtworkTransport {
    suspend fun download(address: String): ByteArray
}
