/*
 * Keeps at most one runtime for the current owner, built asynchronously by create and published
 * through state. Owner changes, retries and restarts all go through replace. replace bumps a
 * generation counter, cancels the pending load, closes the old runtime and publishes a loading
 * state. A load publishes only if its generation and owner still match; otherwise it closes what
 * it built.
 */
package vip.artpanda.android.app

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vip.artpanda.android.works.ProjectOwner

class AccountRuntimeHost<T : Closeable>(
    parent: CoroutineScope,
    private val create: suspend (ProjectOwner) -> T,
) : Closeable {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops loads, but
     * a failing load does not cancel the parent.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val mutable = MutableStateFlow(AccountRuntimeState<T>())
    val state: StateFlow<AccountRuntimeState<T>> = mutable.asStateFlow()
    /**
     * A load captures this value so it can tell when it has been superseded.
     */
    private var generation = 0L
    private var loading: Job? = null
    private var alive = true

    fun update(owner: ProjectOwner?) {
        if (!alive || state.value.owner == owner) return
        replace(owner)
    }

    fun retry() {
        if (!alive || !state.value.failed || state.value.owner == null) return
        replace(state.value.owner)
    }

    fun restart(expected: T, awaitClosed: suspend () -> Unit) {
        val current = state.value
        // The identity check ignores a restart aimed at a runtime that was already replaced.
        if (!alive || current.runtime !== expected) return
        replace(current.owner, awaitClosed)
    }

    suspend fun releaseAccount(accountId: String): T? {
        if (state.value.owner?.account != accountId) return null
        val current = state.value.runtime
        val job = loading
        replace(null)
        // Waits until the cancelled load has finished, so its finally block has already run.
        job?.join()
        return current
    }

    private fun replace(owner: ProjectOwner?, awaitClosed: suspend () -> Unit = {}) {
        val currentGeneration = ++generation
        loading?.cancel()
        loading = null
        state.value.runtime?.close()
        mutable.value = AccountRuntimeState(owner, null, owner != null, false)
        if (owner == null) return
        loading = scope.launch {
            var created: T? = null
            try {
                // A restart can wait here for the old runtime to finish closing; ensureActive then
                // stops the load if replace ran in the meantime.
                awaitClosed()
                ensureActive()
                created = create(owner)
                ensureActive()
                if (alive && generation == currentGeneration && state.value.owner == owner) {
                    mutable.value = AccountRuntimeState(owner, created, false, false)
                    // The state now owns the runtime, so it must not be closed below.
                    created = null
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is never recorded as a failed load.
                throw error
            } catch (_: Exception) {
                if (alive && generation == currentGeneration && state.value.owner == owner) {
                    mutable.value = AccountRuntimeState(owner = owner, failed = true)
                }
            } finally {
                // Closes a runtime that was built but not published, for example after
                // cancellation or a newer generation.
                created?.close()
            }
        }
    }

    override fun close() {
        if (!alive) return
        alive = false
        generation += 1L
        loading?.cancel()
        loading = null
        state.value.runtime?.close()
        mutable.value = AccountRuntimeState()
        scope.cancel()
    }
}
