/*
 * Bundles the gallery's callbacks as one value: group and category take a nullable string, preview
 * and download take an item.
 */
package vip.artpanda.android.inspiration

data class InspirationGalleryActions(
    val group: (String?) -> Unit,
    val category: (String?) -> Unit,
    val refresh: () -> Unit,
    val retry: () -> Unit,
    val more: () -> Unit,
    val preview: (InspirationItem) -> Unit,
    val download: (InspirationItem) -> Unit
)
