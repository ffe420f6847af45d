/*
 * Sends the captured support submission through the controller's service and returns the resulting
 * message.
 */
package vip.artpanda.android.support

internal class SubmitRequest(
    private val controller: SupportController,
    private val request: SupportSubmission,
) {
    suspend operator fun invoke(): SupportMessage {
        return controller.service.submit(request)
    }
}
