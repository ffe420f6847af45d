/*
 * Adapts a CompletableDeferred into a suspend CoroutineScope block that returns only once the
 * deferred completes.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class AwaitPermissionsAwaiter(private val waiter: CompletableDeferred<Unit>) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = waiter.await()
}
