/*
 * Keeps one owner's target device showing the latest eligible frame. update() records the desired
 * input and enables the queue, and schedule() arms a timer for the pacing or backoff delay. When
 * the timer fires, startNext() takes a queue session and launches a transfer that sends under the
 * writer mutex. Every completion is checked by accepts() against the operation token, so
 * superseded work is ignored. Failures either back off and resend or pause with a recorded error,
 * and clear() sends a blank submission and holds sync until a different frame arrives. publish()
 * turns the shared flags into the state flow.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import vip.artpanda.android.works.ProjectOwner

/**
 * Sends the latest eligible frame for the owner's target device through a single writer,
 * pacing sends, retrying transient failures and rejecting completions of superseded operations.
 */
internal class ProjectionLiveSyncController<Frame : Any>(
    parent: CoroutineScope,
    val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val sender: ProjectionFrameSender<Frame>,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) : Closeable {
    // Snapshot of the last update(); eligible already folds in the requirement that the normalised
    // target is not empty.
    private data class Input<Frame : Any>(
        val frame: Frame,
        val target: String,
        val eligible: Boolean,
    )

    // Child of the parent's Job through a SupervisorJob, so a failed launch does not cancel
    // sibling jobs, and close() can cancel this scope without cancelling the parent.
    private val scope: CoroutineScope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]),
    )
    private val queue = ProjectionLiveSyncQueue<Frame>()
    // Serialises sender.send calls so a blank clear and a frame transfer never send at the same
    // time.
    private val writer = Mutex()
    private val mutable = MutableStateFlow(ProjectionLiveState<Frame>())
    val state: StateFlow<ProjectionLiveState<Frame>> = mutable.asStateFlow()

    // Null until the first update() and again after close().
    private var input: Input<Frame>? = null
    private var timer: kotlinx.coroutines.Job? = null
    private var transfer: kotlinx.coroutines.Job? = null
    // Starts true so the first eligible update sends without any other call.
    private var wantsSync = true
    // Clock time in milliseconds when the last frame send began; it drives pacing and the 250 ms
    // floor in startNext().
    private var lastStarted: Long? = null
    // Backoff deadline; retryStep counts consecutive retryable failures, is capped at 4 and is
    // reset by any success or resume.
    private var retryAt: Long? = null
    private var retryStep = 0
    private var failure: Exception? = null
    // Sync paused by a non-retryable failure.
    private var failurePaused = false
    // Input captured by clear(); sync resumes on its own once a different frame for the same
    // target arrives.
    private var heldAfterClear: Input<Frame>? = null
    private var clearAcknowledged = false
    // Clearing must finish before automatic frame sends resume.
    private var clearing = false
    // Token bumped by every new transfer and every stop; a launched job acts only if its token is
    // still current.
    private var operation = 0L
    private var alive = true

    // Side effect: when the scope is cancelled or the owner has moved on, this closes the
    // controller, so every public call after an owner change tears it down.
    private fun current(): Boolean {
        if (!alive) return false
        if (scope.isActive && currentOwner() == owner) return true
        close()
        return false
    }

    fun update(frame: Frame, targetDeviceId: String, eligible: Boolean) {
        if (!current()) return
        // For example " tv1 " becomes "TV1"; a blank id makes the input ineligible.
        val target = targetDeviceId.trim().uppercase()
        val updated = Input(frame, target, eligible && target.isNotEmpty())
        val old = input
        // A new target, including the first update when old is null, drops queued work, any
        // in-flight transfer and backoff; an acknowledged clear belonged to the old target.
        if (old?.target != updated.target) {
            stopQueue()
            stopTransfer()
            resetRetry()
            clearAcknowledged = false
        }
        input = updated
        // Input is still stored so publish() reports PAUSED, and wantsSync is left alone so a
        // later eligible update sends again.
        if (!updated.eligible) {
            stopQueue()
            stopTransfer()
            resetRetry()
            publish()
            return
        }
        // A failure pause ends when the target or eligibility changed, or, for the same target,
        // when the frame changed and the policy says the error depends on the frame.
        if (failurePaused && old != updated) {
            if (old?.target == updated.target && old?.eligible == updated.eligible) {
                if (failure?.let(ProjectionRetryPolicy::changesWithFrame) == true) {
                    resumeInternal()
                }
            } else {
                resumeInternal()
            }
        }
        if (shouldResumeAfterClear()) resumeInternal()
        // Timer-based, so an update while a timer is pending does not start a second timer.
        if (wantsSync) {
            queue.enable(updated.target, owner)
            queue.enqueue(updated.frame)
            schedule()
        }
        publish()
    }

    // Manual retry: cancels any in-flight send, clears failure and backoff, then re-enqueues the
    // current frame; it does nothing without eligible input.
    fun retry() {
        if (!current()) return
        if (input?.eligible != true) return
        stopTransfer()
        resumeInternal()
        queue.enable(input!!.target, owner)
        queue.enqueue(input!!.frame)
        schedule()
        publish()
    }

    // Sends the current frame as a blank submission and stops automatic sync until
    // shouldResumeAfterClear() holds.
    fun clear() {
        if (!current()) return
        val target = input?.takeIf { it.eligible } ?: return
        stopQueue()
        stopTransfer()
        resetRetry()
        failurePaused = false
        wantsSync = false
        failure = null
        heldAfterClear = target
        clearAcknowledged = false
        clearing = true
        val token = ++operation
        val submission = ProjectionFrameSubmission(
            frame = target.frame,
            targetDeviceId = target.target,
            owner = owner,
            blank = true,
        )
        transfer = scope.launch {
            try {
                writer.withLock {
                    ensureActive()
                    // Checked again inside the lock because the clear may have been superseded
                    // while waiting for the writer.
                    if (!accepts(token, submission)) return@launch
                    sender.send(submission)
                    ensureActive()
                }
                // On success, status becomes CLEARED, unless the frame changed during the clear,
                // in which case sync resumes with the new frame.
                if (!accepts(token, submission)) return@launch
                transfer = null
                clearing = false
                clearAcknowledged = true
                if (shouldResumeAfterClear()) {
                    resumeInternal()
                    queue.enable(input!!.target, owner)
                    queue.enqueue(input!!.frame)
                    schedule()
                }
                publish()
            } catch (error: CancellationException) {
                if (accepts(token, submission)) {
                    transfer = null
                    clearing = false
                    publish()
                }
            } catch (error: Exception) {
                if (accepts(token, submission)) {
                    transfer = null
                    clearing = false
                    failure = error
                    failurePaused = true
                    publish()
                }
            }
        }
        publish()
    }

    // update() alone does not restart sending after this; retry() does.
    fun pause() {
        if (!current()) return
        wantsSync = false
        heldAfterClear = null
        clearAcknowledged = false
        failure = null
        failurePaused = false
        resetRetry()
        stopQueue()
        stopTransfer()
        publish()
    }

    // Example: after clearing frame A on "TV1", an update with B for "TV1" resumes, while A again
    // stays CLEARED.
    private fun shouldResumeAfterClear(): Boolean {
        val held = heldAfterClear ?: return false
        val desired = input ?: return false
        return !wantsSync && desired.eligible && !clearing && failure == null &&
            held.target == desired.target && held.frame != desired.frame
    }

    // Leaves the queue paused and the timer stopped; callers must enable, enqueue and schedule
    // afterwards.
    private fun resumeInternal() {
        stopQueue()
        resetRetry()
        failurePaused = false
        heldAfterClear = null
        clearAcknowledged = false
        failure = null
        wantsSync = true
    }

    private fun resetRetry() {
        retryAt = null
        retryStep = 0
    }

    // Forgets lastStarted, so the next schedule() passes a null elapsed time to the pacing
    // calculation.
    private fun stopQueue() {
        timer?.cancel()
        timer = null
        lastStarted = null
        queue.pause()
    }

    private fun stopTransfer() {
        // Bumping the operation makes late completions of the cancelled transfer fail accepts().
        operation += 1
        transfer?.cancel()
        transfer = null
        clearing = false
    }

    /** Rejects late completions from an operation that is no longer the active transport owner. */
    private fun accepts(
        token: Long,
        submission: ProjectionFrameSubmission<Frame>,
    ) = current() && operation == token && input?.eligible == true &&
        input?.target == submission.targetDeviceId

    // The wait is the larger of the pacing delay and the remaining backoff; for example, 0.4 s of
    // pacing with retryAt 900 ms away waits 900 ms.
    private fun schedule() {
        if (timer != null || queue.pendingFrame == null || !wantsSync) return
        val target = queue.targetDeviceId
        val cadence = lastStarted.let { start ->
            ProjectionLivePacing.delaySeconds(start?.let { (nowMillis() - it) / 1000.0 })
        }
        // Rounded up so a fractional millisecond of pacing never becomes zero.
        val pacingDelay = kotlin.math.ceil(cadence * 1000.0).toLong()
        val retryDelay = retryAt?.let { (it - nowMillis()).coerceAtLeast(0L) } ?: 0L
        val milliseconds = maxOf(pacingDelay, retryDelay)
        timer = scope.launch {
            delay(milliseconds)
            // Cleared before the checks so any later schedule() can arm a new timer.
            timer = null
            if (!current() || !wantsSync) return@launch
            if (input?.eligible != true) return@launch
            // Skip if the queue target changed since the interval began.
            if (queue.targetDeviceId != target) return@launch
            queue.markLatestReady()
            startNext()
            publish()
        }
    }

    // Guards, then defers through schedule() if backoff has not passed or the last send began
    // under 250 ms ago; for example, a start at 1000 with now at 1100 reschedules.
    private fun startNext() {
        if (!current() || !wantsSync || input?.eligible != true || clearing) return
        val resumeAt = retryAt
        if (resumeAt != null && resumeAt > nowMillis()) {
            schedule()
            return
        }
        val previous = lastStarted
        if (previous != null && nowMillis() - previous < 250L) {
            schedule()
            return
        }
        val session = queue.beginNextFrame() ?: return
        // A session for another target or owner is rejected and automatic sync stops.
        if (session.targetDeviceId != input?.target || session.owner != owner) {
            queue.reject(session)
            wantsSync = false
            publish()
            return
        }
        val token = ++operation
        retryAt = null
        val submission = ProjectionFrameSubmission(
            frame = session.frame,
            targetDeviceId = session.targetDeviceId,
            owner = owner,
        )
        transfer = scope.launch {
            try {
                writer.withLock {
                    ensureActive()
                    if (!accepts(token, submission)) return@launch
                    // Set inside the lock, so pacing measures from when the send really began, not
                    // from the launch.
                    lastStarted = nowMillis()
                    sender.send(submission)
                    ensureActive()
                }
                if (!accepts(token, submission)) return@launch
                transfer = null
                // Only a true acknowledgement clears backoff and chains the next pending frame.
                if (queue.acknowledge(session)) {
                    resetRetry()
                    startNext()
                }
                publish()
            } catch (error: TimeoutCancellationException) {
                handleFrameFailure(token, submission, session, error)
            } catch (error: CancellationException) {
                // An outside cancellation of an accepted session stops sync without recording a
                // failure.
                if (accepts(token, submission) && queue.reject(session)) {
                    transfer = null
                    wantsSync = false
                    failurePaused = false
                    resetRetry()
                    stopQueue()
                    publish()
                }
            } catch (error: Exception) {
                handleFrameFailure(token, submission, session, error)
            }
        }
    }

    // Retryable errors resend the current input after now + delayMillis(retryStep), which makes
    // publish() report RETRYING. Other errors pause, unless the frame changed during the send and
    // the error depends on the frame.
    private fun handleFrameFailure(
        token: Long,
        submission: ProjectionFrameSubmission<Frame>,
        session: ProjectionLiveSyncQueue.Session<Frame>,
        error: Exception,
    ) {
        if (!accepts(token, submission) || !queue.reject(session)) return
        transfer = null
        stopQueue()
        // accepts() has just required eligible input, so input is not null here.
        val target = input!!
        if (ProjectionRetryPolicy.canRetry(error)) {
            failure = null
            failurePaused = false
            retryAt = nowMillis() + ProjectionRetryPolicy.delayMillis(retryStep)
            retryStep = (retryStep + 1).coerceAtMost(4)
            queue.enable(target.target, owner)
            queue.enqueue(target.frame)
            schedule()
        } else {
            resetRetry()
            failure = error
            wantsSync = false
            failurePaused = true
            if (
                target.frame != session.frame &&
                ProjectionRetryPolicy.changesWithFrame(error)
            ) {
                resumeInternal()
                queue.enable(target.target, owner)
                queue.enqueue(target.frame)
                schedule()
            }
        }
        publish()
    }

    // The order sets precedence: clearing beats failure, and CONFIRMED beats RETRYING when the
    // current frame is already acknowledged.
    private fun publish() {
        if (!alive) return
        val desired = input
        val status = when {
            desired?.eligible != true -> ProjectionLiveStatus.PAUSED
            clearing -> ProjectionLiveStatus.CLEARING
            failure != null -> ProjectionLiveStatus.FAILED
            // CLEARED holds only while the desired frame is still the one that was cleared.
            !wantsSync && clearAcknowledged && heldAfterClear?.frame == desired.frame ->
                ProjectionLiveStatus.CLEARED
            !wantsSync -> ProjectionLiveStatus.PAUSED
            queue.hasAcknowledged(desired.frame) -> ProjectionLiveStatus.CONFIRMED
            retryStep > 0 -> ProjectionLiveStatus.RETRYING
            queue.activeSession != null -> ProjectionLiveStatus.SENDING
            else -> ProjectionLiveStatus.WAITING
        }
        mutable.value = ProjectionLiveState(
            frame = desired?.frame,
            targetDeviceId = desired?.target.orEmpty(),
            status = status,
            failure = failure,
        )
    }

    // Repeat calls return at once; alive is set first, so publish() calls made during the teardown
    // publish nothing, and state ends as the default value.
    override fun close() {
        if (!alive) return
        alive = false
        stopQueue()
        stopTransfer()
        scope.cancel()
        resetRetry()
        failurePaused = false
        input = null
        heldAfterClear = null
        failure = null
        mutable.value = ProjectionLiveState()
    }
}
