/*
 * Abstracts writing bytes, receiving with an optional timeout, and issuing sequence numbers.
 */
package vip.artpanda.android.projector

interface BleOperation {
    suspend fun write(bytes: ByteArray)
    suspend fun receive(timeoutMs: Long = Long.MAX_VALUE): ByteArray?
    fun nextSequence(): Int
}
