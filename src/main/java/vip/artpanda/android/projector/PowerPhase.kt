/*
 * Stages of a power request: idle, waiting, responded, failed.
 */
package vip.artpanda.android.projector

enum class PowerPhase {
    IDLE,
    WAITING,
    RESPONDED,
    FAILED
}
