/*
 * Identifies one pending permission prompt by owner and a random UUID; only code in this module
 * can construct or copy it.
 */
package vip.artpanda.android.works

import java.util.UUID

@ConsistentCopyVisibility
data class PhotoPermissionRequest internal constructor(
    val owner: ProjectOwner,
    val id: String = UUID.randomUUID().toString(),
)
