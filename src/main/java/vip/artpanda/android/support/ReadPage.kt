/*
 * Fetches the support history page at the stored cursor from the controller's service.
 */
package vip.artpanda.android.support

private class ReadPage(private val controller: SupportController, private val cursor: String) : suspend () -> SupportHistory { override suspend fun invoke(): SupportHistory = controller.service.messages(cursor) }
