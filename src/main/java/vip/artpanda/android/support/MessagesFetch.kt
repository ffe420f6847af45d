/*
 * Fetches message history from the service, reading the shared before reference only when invoked,
 * so later updates count.
 */
package vip.artpanda.android.support

import kotlin.jvm.internal.Ref

private class MessagesFetch(
    private val controller: SupportController,
    private val before: Ref.ObjectRef<String?>,
) {
    suspend operator fun invoke(): SupportHistory {
        return controller.service.messages(before.element)
    }
}
