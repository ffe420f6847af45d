/*
 * Forgets the message's key in the controller's inbox each time it is invoked.
 */
package vip.artpanda.android.support

private class ForgetMessage(private val controller: SupportController, private val message: SupportMessage) : suspend () -> Unit { override suspend fun invoke() { controller.inbox.forget(message.key) } }
