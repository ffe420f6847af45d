/*
 * Holds one image submission and sends it through the controller's service, returning the
 * resulting message.
 */
package vip.artpanda.android.support

internal class ImageSubmit(
    private val controller: SupportController,
    private val submission: SupportImageSubmission,
) {
    suspend operator fun invoke(): SupportMessage {
        return controller.service.submitImage(submission)
    }
}
