/*
 * These are the failure kinds for projection Bluetooth runs. In the connection code, only
 * TARGET_CHANGED is raised.
 */
package vip.artpanda.android.projection

enum class ProjectionBleError {
    INVALID_IMAGE, IDENTITY_MISMATCH, DEVICE_INFO, UNSUPPORTED_IMAGE, IMAGE_TOO_LARGE,
    BLOCK_REJECTED, IMAGE_VERIFICATION, DEVICE_REJECTED, MALFORMED_RESPONSE,
    RESPONSE_TIMEOUT, TARGET_CHANGED,
}
