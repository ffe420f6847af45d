/*
 * Import progress: running flag, finished project item, or failure message.
 */
package vip.artpanda.android.inspiration

import vip.artpanda.android.works.ProjectItem

data class InspirationUseState(
    val importing: Boolean = false,
    val imported: ProjectItem? = null,
    val failure: String? = null,
)
