/*
 * Pairs raw reply frame bytes with a peer identifier string.
 */
package vip.artpanda.android.projector

data class WifiTransportReply(val peer: String, val frame: ByteArray)
