/*
 * Groups project counts, total and reclaimable bytes, and pending file count.
 */
package vip.artpanda.android.works

data class ProjectStorageUsage(
    val activeCount: Int,
    val archivedCount: Int,
    val totalBytes: Long,
    val reclaimableBytes: Long,
    val pendingFileCount: Int,
)
