/*
 * Marks the captured message as read in the controller's inbox when invoked.
 */
package vip.artpanda.android.support

private class ReplyMarkRead(
    private val controller: SupportController,
    private val message: SupportMessage,
) {
    suspend operator fun invoke() {
        controller.inbox.markRead(message)
    }
}
