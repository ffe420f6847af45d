/*
 * A suspending block that passes the chosen Uri to the image helper and returns the draft it
 * produces.
 */
package vip.artpanda.android.support

import android.net.Uri

internal class SupportSelectLambda(
    private val images: SupportImageFiles,
    private val uri: Uri,
) : suspend () -> SupportImageDraft {
    override suspend fun invoke(): SupportImageDraft = images.select(uri)
}
