/*
 * Runs at most one artwork import at a time for a fixed owner and publishes progress, result or
 * failure through state. Work starts, and its outcome is written, only while the controller is
 * alive, active and currentOwner still returns owner. Each use gets a fresh UUID stored in
 * request, so a finished coroutine whose id was replaced or cleared leaves state alone.
 */
package vip.artpanda.android.inspiration

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import vip.artpanda.android.works.ProjectImageException
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageException

class InspirationUseController(
    parent: CoroutineScope,
    private val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val importArtwork: suspend (InspirationItem) -> ProjectItem,
) : Closeable {
    /**
     * The SupervisorJob is a child of the parent's job, so cancelling the parent stops imports,
     * while a failing import does not cancel the parent.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job])
    )
    private val mutable = MutableStateFlow(InspirationUseState())
    val state: StateFlow<InspirationUseState> = mutable.asStateFlow()

    private var active = false
    private var request: UUID? = null
    private var job: Job? = null
    private var alive = true

    fun setActive(value: Boolean) {
        // Activation is refused after close or when another owner is current; any deactivation
        // drops the running import and resets state.
        active = value && alive && currentOwner() == owner
        if (!active) cancel()
    }

    fun use(item: InspirationItem) {
        if (
            !alive ||
            !active ||
            currentOwner() != owner ||
            state.value.importing
        ) return
        val id = UUID.randomUUID()
        request = id
        mutable.value = InspirationUseState(importing = true)
        job = scope.launch {
            try {
                val imported = importArtwork(item)
                // A cancel that lands as importArtwork returns is caught here, so its result is
                // not published.
                coroutineContext.ensureActive()
                if (owns(id)) {
                    mutable.value = InspirationUseState(imported = imported)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (owns(id)) {
                    mutable.value = InspirationUseState(
                        failure = when (error) {
                            is ProjectStorageException -> error.kind.message
                            is ProjectImageException -> error.kind.message
                            else -> InspirationPolicy.message(error)
                        },
                    )
                }
            } finally {
                // Only the latest request may clear the importing flag.
                if (request == id) {
                    request = null
                    job = null
                    mutable.value = state.value.copy(importing = false)
                }
            }
        }
    }

    fun consume(id: String): ProjectItem? {
        // The result is cleared whenever its id matches, even if the checks below then return null
        // instead of it.
        val imported = state.value.imported?.takeIf { it.id == id } ?: return null
        mutable.value = state.value.copy(imported = null)
        return imported.takeIf { alive && active && currentOwner() == owner }
    }

    fun dismissFailure() {
        mutable.value = state.value.copy(failure = null)
    }

    private fun owns(id: UUID): Boolean =
        alive && active && request == id && currentOwner() == owner

    /**
     * Resets state to defaults, discarding any result or failure not yet consumed.
     */
    private fun cancel() {
        request = null
        job?.cancel()
        job = null
        mutable.value = InspirationUseState()
    }

    override fun close() {
        if (!alive) return
        alive = false
        setActive(false)
        scope.cancel()
    }
}
