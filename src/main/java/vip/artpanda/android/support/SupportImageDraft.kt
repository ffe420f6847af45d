package vip.artpanda.android.support

import android.graphics.Bitmap

/** An image picked for the next message: the upload it becomes and the preview shown meanwhile. */
data class SupportImageDraft(
    val request: SupportImageSubmission,
    val preview: Bitmap,
)
