/*
 * Hands the refreshed messages to the inbox, reading the history revision from the shared
 * reference only when invoked.
 */
package vip.artpanda.android.support

import kotlin.jvm.internal.Ref

private class ObserveRefreshed(private val controller: SupportController, private val refreshed: List<SupportMessage>, private val result: Ref.ObjectRef<SupportHistory>) : suspend () -> Unit { override suspend fun invoke() { controller.inbox.observe(refreshed, result.element.historyRevision) } }
