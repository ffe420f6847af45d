/*
 * Snapshot of live projection: frame, target device, status, failure; paused by default.
 */
package vip.artpanda.android.projection

data class ProjectionLiveState<Frame>(
    val frame: Frame? = null,
    val targetDeviceId: String = "",
    val status: ProjectionLiveStatus = ProjectionLiveStatus.PAUSED,
    val failure: Exception? = null,
)
