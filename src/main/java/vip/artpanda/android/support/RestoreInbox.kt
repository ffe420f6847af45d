/*
 * Asks the controller's inbox to restore itself whenever this is invoked.
 */
package vip.artpanda.android.support

private class RestoreInbox(private val controller: SupportController) : suspend () -> Unit { override suspend fun invoke() { controller.inbox.restore() } }
