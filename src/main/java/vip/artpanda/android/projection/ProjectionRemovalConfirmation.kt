/*
 * Groups the render request, target device, owner and whether syncing was active.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

data class ProjectionRemovalConfirmation(
    val request: ProjectionRenderRequest,
    val targetDeviceId: String,
    val owner: ProjectOwner,
    val wasSyncing: Boolean,
)
