/*
 * Lists one owner's projects to delete, with a random UUID id per plan. Only this module can
 * construct or copy it.
 */
package vip.artpanda.android.works

import java.util.UUID

@ConsistentCopyVisibility
data class ProjectDeletionPlan internal constructor(
    val owner: ProjectOwner,
    val projectIds: List<String>,
    val id: String = UUID.randomUUID().toString(),
) {
    val count: Int
        get() = projectIds.size
}
