/*
 * Reasons a projection upload can fail, carried by ProjectionUploadException.
 */
package vip.artpanda.android.projection

public enum class ProjectionUploadError {
    INVALID_IMAGE,
    INVALID_RESPONSE,
    DEVICE_REJECTED,
    FRAME_UNCONFIRMED,
    CONTROLLER_CHANGED,
}
