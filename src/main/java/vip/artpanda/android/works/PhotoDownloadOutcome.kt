/*
 * Title and message shown after a save; offersSettings marks permission denial.
 */
package vip.artpanda.android.works

data class PhotoDownloadOutcome(
    val title: String,
    val message: String,
    val offersSettings: Boolean = false,
)
