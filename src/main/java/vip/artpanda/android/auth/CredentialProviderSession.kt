/*
 * Runs credential-provider work one action at a time behind a single mutex. clear launches cleanup
 * in the given scope and returns its Job; authorize suspends the caller until the gate is free and
 * returns the action's result.
 */
package vip.artpanda.android.auth

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal class CredentialProviderSession(
    private val scope: CoroutineScope,
) {
    private val gate = Mutex()

    /**
     * UNDISPATCHED runs in the caller's thread until the first suspension, so when the gate is
     * free it is taken before clear returns.
     */
    fun clear(action: suspend () -> Unit): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        gate.withLock {
            try {
                // A timeout only yields null, so the lock is released after at most three seconds
                // of cleanup.
                withTimeoutOrNull(3_000) { action() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Cleanup failures are ignored; cancellation still propagates.
            }
        }
    }

    suspend fun <T> authorize(action: suspend () -> T): T = gate.withLock {
        action()
    }
}
