/*
 * Polls a projector's display mode over the LAN for the current workbench context and runs a
 * user-confirmed switch to the other mode, publishing everything through one StateFlow. Context
 * and foreground changes cancel in-flight work and restart polling. request turns a fresh readback
 * into a prompt, and confirm launches the switch and then resumes polling. Each launched job
 * captures a revision token and the context it started for, and it writes state only while both
 * still match and the controller is available. So cancelWork must run before a job's token is
 * taken.
 */
package vip.artpanda.android.projector

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * currentAccount is called again on every availability check, so it is consulted live rather than
 * read once.
 */
class WorkbenchProjectionModeController internal constructor(
    private val session: String,
    private val scope: CoroutineScope,
    private val operations: ProjectionModeOperations,
    private val currentAccount: () -> Boolean
) {
    private val mutable = MutableStateFlow(WorkbenchProjectionModeState())
    val state: StateFlow<WorkbenchProjectionModeState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * Only deactivate clears this, and nothing sets it back, so a deactivated controller ignores
     * all later input.
     */
    private var active = true
    private var appForeground = true

    // Bumped on every cancellation so that results of stale work are ignored.
    private var revision = 0L

    /**
     * Callers pass the context a job captured, so a job can tell whether the context it started
     * for is still usable.
     */
    private fun available(key: WorkbenchProjectionModeContext? = mutable.value.context): Boolean =
        active && appForeground && currentAccount() && key != null && key.accountSession == session &&
            key.foreground && !key.blocked && key.selectedName.isNotEmpty()

    /**
     * Example: a read starts with token 3, then update bumps revision to 4. The read's result
     * fails this check even if the same context is later restored.
     */
    private fun current(key: WorkbenchProjectionModeContext?, token: Long): Boolean =
        available(key) && revision == token && mutable.value.context == key

    /**
     * The revision bump comes first, so a job that has not yet seen its cancellation already
     * counts as stale.
     */
    private fun cancelWork() {
        revision += 1L
        job?.cancel()
        job = null
    }

    fun update(context: WorkbenchProjectionModeContext) {
        // An identical context is a no-op, so repeated updates neither restart polling nor drop
        // the current proof.
        if (!active || context == mutable.value.context) return
        cancelWork()
        mutable.value = WorkbenchProjectionModeState(context = context)
        startReads()
    }

    fun applicationPresentation(foreground: Boolean) {
        if (!active || appForeground == foreground) return
        appForeground = foreground
        cancelWork()
        // Only the context survives. In the background no polling runs until foreground returns.
        mutable.value = WorkbenchProjectionModeState(context = mutable.value.context)
        if (foreground) startReads()
    }

    /**
     * LAN identity and target errors collapse into TARGET_CHANGED, and any other error becomes
     * CONNECTION.
     */
    private fun failure(error: Exception): ProjectionModeFailure = when (error) {
        is ProjectionModeException -> error.kind
        is LanException -> when (error.kind) {
            LanError.BUSY -> ProjectionModeFailure.BUSY
            LanError.IDENTITY_MISMATCH, LanError.INVALID_IDENTITY, LanError.TARGET_CHANGED ->
                ProjectionModeFailure.TARGET_CHANGED
            else -> ProjectionModeFailure.CONNECTION
        }
        else -> ProjectionModeFailure.CONNECTION
    }

    /**
     * A missing deviceId compares as an empty string. The IP must equal the context's own record,
     * and the network check must still pass now.
     */
    private fun accepts(proof: ProjectionModeReadback, key: WorkbenchProjectionModeContext): Boolean =
        proof.record.identity.matches(key.deviceId.orEmpty()) && proof.record.ipAddress == key.record?.ipAddress &&
            operations.matchesNetwork(proof)

    /**
     * manual marks a user-initiated read, whose failure is also raised as a notice; automatic
     * reads only set failure.
     */
    private fun startReads(manual: Boolean = false, initialDelay: Long = 0L) {
        val key = mutable.value.context ?: return
        if (!available(key)) return
        // With no LAN record there is nothing to poll, so the state reports WIFI_REQUIRED without
        // launching work.
        val record = key.record ?: run {
            val wifi = if (manual) ProjectionModeFailure.WIFI_REQUIRED else null
            mutable.value = WorkbenchProjectionModeState(
                context = key,
                failure = ProjectionModeFailure.WIFI_REQUIRED,
                notice = wifi
            )
            return
        }
        if (!record.identity.matches(key.deviceId.orEmpty())) {
            val wifi = if (manual) ProjectionModeFailure.WIFI_REQUIRED else null
            mutable.value = WorkbenchProjectionModeState(
                context = key,
                failure = ProjectionModeFailure.WIFI_REQUIRED,
                notice = wifi
            )
            return
        }
        // Any older job is cancelled before the token is taken, so only this job matches revision.
        cancelWork()
        val token = revision
        // reading is true only when no proof exists yet, so periodic re-reads keep showing the
        // last proof.
        mutable.value = mutable.value.copy(
            reading = mutable.value.proof == null,
            prompt = null,
            failure = null,
            notice = null
        )
        job = scope.launch {
            delay(initialDelay)
            // Only a manual start surfaces a notice, and only until the first successful read.
            // Later polling failures set failure silently.
            var showFailure = manual
            // Poll the projector until this work becomes stale or fails.
            while (isActive && current(key, token)) {
                // A proof from another network is dropped at once, and the UI goes back to
                // reading.
                if (mutable.value.proof?.let(operations::matchesNetwork) == false) {
                    mutable.value = mutable.value.copy(reading = true, proof = null)
                }
                try {
                    // The callback lets the read itself stop early once this work is stale.
                    val proof = operations.read(record) { current(key, token) }
                    if (!current(key, token)) return@launch
                    if (!accepts(proof, key)) throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
                    mutable.value = mutable.value.copy(proof = proof, reading = false, failure = null)
                    showFailure = false
                } catch (error: TimeoutCancellationException) {
                    if (!current(key, token)) return@launch
                    mutable.value = WorkbenchProjectionModeState(
                        context = key,
                        failure = ProjectionModeFailure.CONNECTION,
                        notice = ProjectionModeFailure.CONNECTION.takeIf { showFailure }
                    )
                    return@launch
                } catch (error: CancellationException) {
                    // Genuine cancellation is rethrown so the coroutine ends without touching
                    // state.
                    throw error
                } catch (error: Exception) {
                    if (!current(key, token)) return@launch
                    mutable.value = WorkbenchProjectionModeState(
                        context = key,
                        failure = failure(error),
                        notice = failure(error).takeIf { showFailure }
                    )
                    return@launch
                }
                // Poll period after each successful read.
                delay(5_000L)
            }
        }
    }

    /**
     * Returns true if it started a manual read or posted a prompt. It returns false when
     * unavailable or while reading, switching or presented.
     */
    fun request(): Boolean {
        if (!available() || mutable.value.reading || mutable.value.switching || mutable.value.presented) return false
        val proof = mutable.value.proof
        if (proof == null || !operations.matchesNetwork(proof)) {
            mutable.value = mutable.value.copy(proof = null)
            startReads(manual = true)
            return true
        }
        // Polling stops while the prompt is open; cancelPrompt or confirm restarts work.
        cancelWork()
        val current = mutable.value
        // confirm must echo this random id. The target is the opposite of the mode in the proof.
        mutable.value = current.copy(
            prompt = WorkbenchProjectionModePrompt(UUID.randomUUID().toString(), proof.snapshot.mode.other(), proof)
        )
        return true
    }

    fun cancelPrompt() {
        if (mutable.value.prompt == null) return
        mutable.value = mutable.value.copy(prompt = null)
        startReads()
    }

    /**
     * The proof stored with the prompt is checked again here because the context or network may
     * have changed while the prompt was shown.
     */
    fun confirm(id: String): Boolean {
        val current = mutable.value
        val prompt = current.prompt?.takeIf { it.id == id } ?: return false
        val key = current.context ?: return false
        cancelWork()
        mutable.value = current.copy(prompt = null)
        if (!available(key) || !accepts(prompt.proof, key)) {
            mutable.value = WorkbenchProjectionModeState(
                context = current.context,
                failure = ProjectionModeFailure.TARGET_CHANGED,
                notice = ProjectionModeFailure.TARGET_CHANGED.takeIf { available(key) }
            )
            return false
        }
        // cancelWork above already moved revision, so this token belongs to the switch job alone.
        val token = revision
        mutable.value = mutable.value.copy(switching = true, failure = null, notice = null)
        job = scope.launch {
            try {
                val proof = operations.switch(prompt.proof, prompt.target) { current(key, token) }
                if (!current(key, token)) return@launch
                // The switch must return a readback for the same target that actually reports the
                // requested mode; otherwise it is UNCONFIRMED.
                if (!accepts(proof, key) || proof.snapshot.mode != prompt.target) {
                    throw ProjectionModeException(ProjectionModeFailure.UNCONFIRMED)
                }
                mutable.value = WorkbenchProjectionModeState(context = key, proof = proof)
                // job is cleared first because startReads calls cancelWork, which would otherwise
                // cancel this running coroutine.
                job = null
                // Polling resumes after the same 5 second pause.
                startReads(initialDelay = 5_000L)
            } catch (error: TimeoutCancellationException) {
                // A timed-out switch may or may not have applied, so it reports UNCONFIRMED with a
                // notice.
                if (current(key, token)) mutable.value = WorkbenchProjectionModeState(
                    context = key,
                    failure = ProjectionModeFailure.UNCONFIRMED,
                    notice = ProjectionModeFailure.UNCONFIRMED
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current(key, token)) mutable.value = WorkbenchProjectionModeState(
                    context = key,
                    failure = failure(error),
                    notice = failure(error)
                )
            }
        }
        return true
    }

    fun refresh() {
        // Ignored while any read or switch is in flight, so taps cannot stack jobs.
        if (!available() || mutable.value.switching || mutable.value.reading) return
        startReads(manual = true)
    }

    fun dismissNotice() {
        mutable.value = mutable.value.copy(notice = null)
    }

    fun stopPresentation() {
        cancelWork()
        // The context is marked not foreground, so available stays false until update supplies a
        // foreground context, which differs by equality and is accepted.
        mutable.value = WorkbenchProjectionModeState(context = mutable.value.context?.copy(foreground = false))
    }

    /**
     * Resets state to empty and stops work permanently, since active never returns to true.
     */
    fun deactivate() {
        active = false
        cancelWork()
        mutable.value = WorkbenchProjectionModeState()
    }
}
