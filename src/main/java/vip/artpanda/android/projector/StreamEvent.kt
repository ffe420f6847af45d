/*
 * Items from a BLE stream: a parsed frame or a protocol error.
 */
package vip.artpanda.android.projector

sealed interface StreamEvent {
    data class Frame(val value: BleFrame) : StreamEvent
    data class Malformed(val error: ProtocolError) : StreamEvent
}
