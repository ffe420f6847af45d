/*
 * Records one requested use of an item, tagged with owner and UUID.
 */
package vip.artpanda.android.inspiration

import java.util.UUID
import vip.artpanda.android.works.ProjectOwner

data class PendingInspirationUse(
    val id: UUID,
    val owner: ProjectOwner,
    val item: InspirationItem,
)
