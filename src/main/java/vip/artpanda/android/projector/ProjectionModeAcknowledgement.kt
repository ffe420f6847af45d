/*
 * Reply outcomes: code 0 maps to QUEUED, -16 to BUSY, anything else to UNKNOWN.
 */
package vip.artpanda.android.projector

enum class ProjectionModeAcknowledgement {
    QUEUED,
    BUSY,
    UNKNOWN,
}
