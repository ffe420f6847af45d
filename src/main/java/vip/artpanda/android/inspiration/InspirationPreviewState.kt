/*
 * Holds the preparing request, the shown preview and the pending use.
 */
package vip.artpanda.android.inspiration

data class InspirationPreviewState<I>(
    val preparing: InspirationPreviewRequestState.Request? = null,
    val preview: PreparedInspirationPreview<I>? = null,
    val pendingUse: PendingInspirationUse? = null,
)
