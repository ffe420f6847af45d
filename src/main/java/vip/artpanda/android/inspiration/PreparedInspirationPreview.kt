/*
 * Holds a preview request together with an inspiration item and an image of the generic type I.
 */
package vip.artpanda.android.inspiration

data class PreparedInspirationPreview<out I>(
    val request: InspirationPreviewRequestState.Request,
    val item: InspirationItem,
    val image: I,
)
