/*
 * Decodes image bytes into a Bitmap through the image helper, using the message's image, and
 * throws IllegalArgumentException when the message has none.
 */
package vip.artpanda.android.support

import android.graphics.Bitmap

internal class SupportDisplayLambda(
    private val images: SupportImageFiles,
    private val message: SupportMessage,
) : suspend (ByteArray) -> Bitmap {
    override suspend fun invoke(bytes: ByteArray): Bitmap = images.display(bytes, requireNotNull(message.image))
}
