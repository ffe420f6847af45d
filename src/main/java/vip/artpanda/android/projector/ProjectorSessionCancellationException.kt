/*
 * Thrown when any callback failed during a disconnect, carrying that pass's counts.
 */
package vip.artpanda.android.projector

class ProjectorSessionCancellationException(
    val result: ProjectorSessionCancellation,
) : IllegalStateException("尚有设备任务未能停止，设备记录已保留。")
