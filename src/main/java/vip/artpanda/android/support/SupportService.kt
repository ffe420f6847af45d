/*
 * Suspending backend calls for history before a cursor, text and image submission, and image
 * bytes.
 */
package vip.artpanda.android.support

internal interface SupportService {
    suspend fun messages(before: String?): SupportHistory
    suspend fun submit(request: SupportSubmission): SupportMessage
    suspend fun imageBytes(image: SupportImage): ByteArray
    suspend fun submitImage(request: SupportImageSubmission): SupportMessage
}
