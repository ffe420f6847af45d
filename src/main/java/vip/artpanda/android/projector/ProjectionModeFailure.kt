/*
 * Failure kinds for ProjectionModeException; the protocol decoder raises INVALID_STATE and
 * UNSUPPORTED.
 */
package vip.artpanda.android.projector

enum class ProjectionModeFailure {
    WIFI_REQUIRED,
    UNSUPPORTED,
    INVALID_STATE,
    BUSY,
    UNCONFIRMED,
    CONNECTION,
    TARGET_CHANGED,
}
