/*
 * Returned by savePhoto; success shows only when owner matches the controller's.
 */
package vip.artpanda.android.works

data class PhotoExportReceipt(
    val owner: ProjectOwner,
)
