/*
 * Publishes the history as a StateFlow, rereading it each time the changes flow or reload() emits.
 * collectLatest cancels an unfinished read when a newer signal arrives. A failed account check, a
 * read that ends after deactivation, or a direct deactivate() call stops the job for good and
 * resets the state to an empty, unloaded history.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

internal class ProjectorHomeHistoryReader(
    scope: CoroutineScope,
    changes: Flow<Unit>,
    private val currentAccount: suspend () -> Boolean,
    private val read: suspend () -> ProjectorHomeHistory,
) {
    private val mutable = MutableStateFlow(ProjectorHomeHistory())
    val state: StateFlow<ProjectorHomeHistory> = mutable.asStateFlow()
    private var active = true
    /**
     * Holds one pending reload so tryEmit never suspends; extra signals while it is full are
     * dropped.
     */
    private val refresh = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Created lazily and started in init, so the collector runs only after construction completes.
     */
    private val job: Job = scope.launch(start = CoroutineStart.LAZY) {
        merge(changes, refresh).collectLatest {
            try {
                // Checked before reading, so a read never starts for an account that no longer
                // matches.
                if (!active || !currentAccount()) {
                    deactivate()
                    return@collectLatest
                }
                val next = read()
                // Stops here if a newer signal cancelled this read, so a stale result is never
                // published.
                currentCoroutineContext().ensureActive()
                if (!active) {
                    deactivate()
                    return@collectLatest
                }
                // The account may have changed while reading; only publish for the same one.
                if (currentAccount()) {
                    currentCoroutineContext().ensureActive()
                    mutable.value = next.copy(loaded = true, error = null)
                } else {
                    deactivate()
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation by collectLatest is not treated as a read failure.
                throw error
            } catch (_: Exception) {
                if (!active) {
                    deactivate()
                    return@collectLatest
                }
                if (currentAccount()) {
                    currentCoroutineContext().ensureActive()
                    // Keeps the last published data and only adds loaded and the error message, so
                    // a failed refresh does not blank the list.
                    mutable.value = state.value.copy(
                        loaded = true,
                        error = "无法读取已添加设备，请重试。",
                    )
                } else {
                    deactivate()
                }
            }
        }
    }

    init {
        job.start()
    }

    fun reload() {
        if (active) refresh.tryEmit(Unit)
    }

    /**
     * Also called from inside the collector; the cancel takes effect there at the next suspension
     * point, and the empty history is still published.
     */
    fun deactivate() {
        active = false
        job.cancel()
        mutable.value = ProjectorHomeHistory()
    }
}
