/*
 * Names four transfer stages, declared from verifying through finishing.
 */
package vip.artpanda.android.projection

enum class ProjectionBleStage {
    VERIFYING,
    STARTING,
    SENDING,
    FINISHING,
}
