package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

/** One frame submitted to a specific projector device. */
data class ProjectionFrameSubmission<out Frame : Any>(
    val frame: Frame,
    val targetDeviceId: String,
    val owner: ProjectOwner,
    val blank: Boolean = false,
)
