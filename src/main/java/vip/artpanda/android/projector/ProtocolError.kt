/*
 * Lists the kinds of protocol failure; ProtocolFailure uses the constant's name as its message.
 */
package vip.artpanda.android.projector

enum class ProtocolError {
    PAYLOAD_TOO_LARGE,
    INVALID_LENGTH,
    CHECKSUM,
    UNEXPECTED_COMMAND,
    MISSING_RETURN_CODE,
    MALFORMED_DEVICE_INFO,
    INVALID_IMAGE_SIZE,
    INVALID_BLOCK,
    INVALID_ACK,
}
