/*
 * Runs one image preview for a single project owner. begin decodes an item in a coroutine and
 * publishes it as the preview. dismiss(true) turns that preview into a pending use, and
 * takePendingUse hands it out once by id. Each step checks that the controller is alive and active
 * and that currentOwner still equals owner. A request token keeps results from superseded or
 * cancelled decodes from being shown.
 */
package vip.artpanda.android.inspiration

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import vip.artpanda.android.works.ProjectOwner

class InspirationPreviewController<I>(
    parent: CoroutineScope,
    private val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val image: suspend (InspirationItem) -> I,
    private val onFailure: () -> Unit,
) : Closeable {
    /**
     * Child SupervisorJob of the parent's job: a failing decode does not cancel the parent, and
     * close cancels only this scope.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val requests = InspirationPreviewRequestState()
    private var job: Job? = null
    private var active = false
    private var alive = true
    private val mutable = MutableStateFlow(InspirationPreviewState<I>())
    val state = mutable.asStateFlow()

    fun setActive(value: Boolean) {
        // Activation is refused after close or when another owner is current, and any deactivation
        // wipes the preparation, the preview and the pending use.
        active = value && alive && currentOwner() == owner
        if (!active) {
            cancelPreparation()
            mutable.value = InspirationPreviewState()
        }
    }

    fun begin(item: InspirationItem) {
        // Only one preview flow runs at a time: begin is ignored while a preview is shown or a use
        // is pending.
        if (!alive || !active || currentOwner() != owner || state.value.preview != null || state.value.pendingUse != null) return
        cancelPreparation()
        val request = requests.begin(owner, item.imageIdentity)
        mutable.value = InspirationPreviewState(preparing = request)
        job = scope.launch {
            try {
                val decoded = image(item)
                // The decoded image is published only if this request is still current, the owner
                // still matches, the controller is active and the coroutine was not cancelled.
                if (requests.accepts(request, currentOwner(), active, !isActive)) mutable.value = state.value.copy(preview = PreparedInspirationPreview(request, item, decoded))
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation never reaches onFailure.
                throw cancelled
            } catch (_: Exception) {
                if (requests.accepts(request, currentOwner(), active, !isActive)) onFailure()
            } finally {
                // Only the still-current request clears preparing and job, because a newer begin
                // has already replaced both.
                if (requests.finish(request)) {
                    mutable.value = state.value.copy(preparing = null)
                    job = null
                }
            }
        }
    }

    fun cancelPreparation() {
        requests.cancel()
        job?.cancel()
        job = null
        mutable.value = state.value.copy(preparing = null)
    }

    fun dismiss(use: Boolean = false) {
        val preview = state.value.preview
        mutable.value = state.value.copy(
            preview = null,
            pendingUse = if (use && preview != null && alive && active && currentOwner() == owner) PendingInspirationUse(preview.request.id, owner, preview.item) else null,
        )
    }

    /**
     * The id must match. A matching pending use is cleared even when the later owner or activity
     * check makes the result null.
     */
    fun takePendingUse(id: UUID): InspirationItem? = state.value.pendingUse?.takeIf { it.id == id }?.also {
        mutable.value = state.value.copy(pendingUse = null)
    }?.takeIf { alive && active && it.owner == currentOwner() }?.item

    override fun close() {
        if (!alive) return
        alive = false
        setActive(false)
        scope.cancel()
    }
}
