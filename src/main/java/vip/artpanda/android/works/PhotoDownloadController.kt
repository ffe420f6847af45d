/*
 * Starts a photo save only when none is marked in progress for this fixed owner, and publishes
 * progress and a user-facing outcome through a StateFlow. save launches prepare and then savePhoto
 * on a supervised child scope. Each run gets a random id stored in request. A result is shown only
 * while that id is still current, the screen is visible, and the owner still matches. cancel and
 * close clear the id, so late results are dropped.
 */
package vip.artpanda.android.works

import java.io.Closeable
import java.util.UUID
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

class PhotoDownloadController(
    parent: CoroutineScope,
    private val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val savePhoto: suspend (PhotoExportSource) -> PhotoExportReceipt,
) : Closeable {
    /**
     * The SupervisorJob is parented to the caller's Job. Cancelling the parent also stops this
     * scope, but a failed save does not cancel the parent or its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val mutable = MutableStateFlow(PhotoDownloadState())
    val state: StateFlow<PhotoDownloadState> = mutable.asStateFlow()
    /**
     * Id of the current save. A finishing job compares against it to learn whether it was
     * superseded or cancelled.
     */
    private var request: String? = null
    private var task: Job? = null
    private var visible = true
    private var alive = true

    fun setVisible(value: Boolean) {
        visible = value
        // Hiding the screen drops any shown outcome but lets a running save continue.
        if (!value) mutable.value = state.value.copy(outcome = null)
        // If another owner is now active, the save is aborted and the state is reset.
        if (currentOwner() != owner) cancel()
    }

    fun save(prepare: suspend () -> PhotoExportSource) {
        // Ignored after close, while a save is running, or when a different owner is current.
        if (!alive || state.value.saving || currentOwner() != owner) return
        val id = UUID.randomUUID().toString()
        request = id
        mutable.value = PhotoDownloadState(saving = true)
        task = scope.launch {
            try {
                val source = prepare()
                // Rethrows if cancel ran during prepare, so savePhoto is never reached.
                ensureActive()
                // Returning here still runs finally, which clears saving without setting any
                // outcome.
                if (source.owner != owner || currentOwner() != owner) return@launch
                val receipt = savePhoto(source)
                ensureActive()
                if (receipt.owner == owner && mayShow(id)) {
                    mutable.value = state.value.copy(
                        outcome = PhotoDownloadOutcome("已保存到相册", "可以在系统相册中查看这张图片。"),
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not turned into a failure outcome.
                throw error
            } catch (error: Exception) {
                if (mayShow(id)) {
                    mutable.value = state.value.copy(
                        outcome = if (error is PhotoExportException && error.kind == PhotoExportError.PERMISSION_DENIED) {
                            PhotoDownloadOutcome("未获得相册权限", error.kind.message, offersSettings = true)
                        } else {
                            PhotoDownloadOutcome(
                                title = "保存未完成",
                                message = (error as? PhotoExportException)?.kind?.message
                                    ?: "暂时无法保存这张图片，请稍后重试。",
                            )
                        },
                    )
                }
            } finally {
                // Only the still-current request clears saving. After cancel, request is null or a
                // newer id, so a stale job leaves the state alone.
                if (request == id) {
                    request = null
                    mutable.value = state.value.copy(saving = false)
                    task = null
                }
            }
        }
    }

    private fun mayShow(id: String) = alive && visible && request == id && currentOwner() == owner
    fun dismiss() { mutable.value = state.value.copy(outcome = null) }
    /**
     * Clearing request first makes the cancelled job's mayShow and finally checks fail.
     */
    fun cancel() { request = null; task?.cancel(); task = null; mutable.value = PhotoDownloadState() }
    /**
     * alive makes a second close a no-op, and scope.cancel stops anything still running.
     */
    override fun close() { if (alive) { alive = false; cancel(); scope.cancel() } }
}
