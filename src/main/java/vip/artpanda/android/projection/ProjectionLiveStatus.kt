/*
 * Lists the stages a live projection reports, paused through failed.
 */
package vip.artpanda.android.projection

enum class ProjectionLiveStatus {
    PAUSED, WAITING, SENDING, RETRYING, CONFIRMED, CLEARING, CLEARED, FAILED;
}
