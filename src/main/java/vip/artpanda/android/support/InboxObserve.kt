/*
 * Passes a history's messages and revision to the controller's inbox observer when invoked.
 */
package vip.artpanda.android.support

private class InboxObserve(
    private val controller: SupportController,
    private val history: SupportHistory,
) {
    suspend operator fun invoke() {
        controller.inbox.observe(history.messages, history.historyRevision)
    }
}
