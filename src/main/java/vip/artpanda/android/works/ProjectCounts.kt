/*
 * Holds the active, archived and pending-file counts as one value.
 */
package vip.artpanda.android.works

data class ProjectCounts(
    val activeCount: Int,
    val archivedCount: Int,
    val pendingFileCount: Int,
)
