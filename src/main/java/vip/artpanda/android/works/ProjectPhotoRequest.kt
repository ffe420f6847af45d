package vip.artpanda.android.works

import java.util.UUID

/**
 * Each request gets a random UUID id by default, so requests with one owner differ.
 */
@ConsistentCopyVisibility
data class ProjectPhotoRequest internal constructor(
    val owner: ProjectOwner,
    val id: String = UUID.randomUUID().toString()
)
