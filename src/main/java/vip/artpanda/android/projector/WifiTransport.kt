/*
 * Declares suspending calls to reserve a sequence and exchange frames.
 */
package vip.artpanda.android.projector

interface WifiTransport {
    suspend fun reserveSequence(): Int
    suspend fun exchange(frame: ByteArray, timeoutMs: Long): WifiTransportReply
}
