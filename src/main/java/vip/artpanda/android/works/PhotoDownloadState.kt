/*
 * Published controller state: whether a save runs, and its latest outcome.
 */
package vip.artpanda.android.works

data class PhotoDownloadState(
    val saving: Boolean = false,
    val outcome: PhotoDownloadOutcome? = null,
)
