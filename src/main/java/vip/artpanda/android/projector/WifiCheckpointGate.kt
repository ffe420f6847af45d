/*
 * Runs a suspending action in a separate supervisor scope and waits up to three seconds for it to
 * finish. A timeout or any failure of the action becomes a WifiApiException with
 * CHECKPOINT_FAILED, while cancellation of the caller itself is still rethrown.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal object WifiCheckpointGate {
    suspend fun await(action: suspend () -> Unit) {
        val done = CompletableDeferred<Unit>()
        // Dropping the caller's Job keeps the action out of the caller's job tree, so a failing
        // action cannot cancel the caller.
        val scope = CoroutineScope(currentCoroutineContext().minusKey(Job) + SupervisorJob())
        scope.launch {
            try {
                action(); done.complete(Unit)
            } catch (generic: Exception) {
                done.completeExceptionally(generic)
            }
        }
        try {
            // A timeout yields null, so delivered is false; an action failure makes await rethrow
            // it.
            val delivered = withTimeoutOrNull(3_000) { done.await(); true } == true
            currentCoroutineContext().ensureActive()
            if (!delivered) {
                throw WifiApiException(WifiApiError.CHECKPOINT_FAILED)
            }
        } catch (cancelled: CancellationException) {
            // Rethrows if the caller itself was cancelled; otherwise the action failed.
            currentCoroutineContext().ensureActive()
            throw WifiApiException(WifiApiError.CHECKPOINT_FAILED)
        } catch (generic: Exception) {
            throw WifiApiException(WifiApiError.CHECKPOINT_FAILED)
        } finally {
            // Stops an action still running after a timeout or failure.
            scope.cancel()
        }
    }
}
