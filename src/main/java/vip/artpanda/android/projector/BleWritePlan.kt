/*
 * Splits bytes into chunks of the clamped MTU minus 3, capped at 512.
 */
package vip.artpanda.android.projector

object BleWritePlan {
    fun chunks(bytes: ByteArray, mtu: Int): List<ByteArray> =
        bytes.toList().chunked(minOf(512, mtu.coerceIn(23, 517) - 3)).map(List<Byte>::toByteArray)
}
