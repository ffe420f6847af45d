/*
 * Reports the transfer stage and acknowledged bytes out of the total.
 */
package vip.artpanda.android.projection

data class ProjectionBleProgress(
    val stage: ProjectionBleStage,
    val acknowledgedBytes: Int,
    val totalBytes: Int,
)
