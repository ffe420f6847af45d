/*
 * Runs a flow for adding a projector: open starts a session, select connects to a discovered
 * projector in a coroutine, and close or deactivate ends it. The result is published through a
 * StateFlow. A revision counter and the stored job keep stale coroutines from changing the state.
 * Because foreground starts false, presentation(true) must be called before open or select can
 * succeed.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class DeviceAdditionController(
    private val account: String,
    private val login: String,
    private val scope: CoroutineScope,
    val discovery: ProjectorAdditionDiscovery,
    private val currentAccount: suspend () -> Boolean,
    private val connect: suspend (DiscoveredProjector, suspend () -> Boolean) -> Boolean,
    private val onSelected: () -> Unit = {},
    private val finishSelected: (String) -> Unit = {},
) {
    private val mutable = MutableStateFlow(
        DeviceAdditionState(session = null, selecting = false, selectionFailed = false)
    )
    val state: StateFlow<DeviceAdditionState> = mutable.asStateFlow()
    private var foreground = false
    // Only deactivate changes this, and it only sets it to false, so the controller never becomes
    // active again.
    private var active = true
    private var job: Job? = null
    // Bumped whenever a pending selection must be discarded; running jobs compare against it.
    private var revision = 0L

    fun open(): Boolean {
        if (!active || !foreground || account.isEmpty() || state.value.presented) return false
        // Cancels any earlier selection job before the session is replaced.
        invalidate()
        mutable.value = DeviceAdditionState(
            session = DeviceAdditionSession(account = account, login = login),
            selecting = false,
            selectionFailed = false,
        )
        discovery.presentation(foreground = foreground)
        discovery.open()
        return true
    }

    fun presentation(foreground: Boolean) {
        if (!active) return
        this.foreground = foreground
        // Discovery is presented only while in the foreground and before an address has been
        // chosen for the session.
        discovery.presentation(state.value.session?.selectedAddress == null && foreground)
        // Going to the background bumps the revision and cancels any selection in flight, so its
        // result is discarded.
        if (!foreground && state.value.selecting) {
            invalidate()
            mutable.value = mutable.value.copy(selecting = false)
        }
    }

    private fun invalidate() {
        revision += 1
        job?.cancel()
        job = null
    }

    fun select(candidate: DiscoveredProjector): Boolean {
        val session = state.value.session ?: return false
        if (!active || !foreground || state.value.selecting || !state.value.browsing) return false
        val selection = discovery.selection(candidate) ?: return false
        val address = selection.address
        val advertised = discovery.state.value.devices.mapTo(mutableSetOf()) { it.address }
        val selectedSession = session.selected(
            address = address,
            liveAddresses = advertised,
            account = account,
            login = login,
        ) ?: return false
        // For example, if the revision goes from 3 to 4 here and presentation(false) then makes it
        // 5, this job's current value of 4 no longer matches and every later check drops its
        // result.
        revision += 1
        val current = revision
        mutable.value = mutable.value.copy(selecting = true, selectionFailed = false)
        // The job starts lazily so that it is stored in job before its body runs; otherwise the
        // finally block could clear job before the assignment below stored an already finished
        // job.
        val newJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!selectCurrent(current, session, selection)) return@launch
                // connect gets a callback that repeats the ownership check, so it can stop partway
                // through if the selection is no longer current.
                val connected = connect(selection) {
                    selectCurrent(current, session, selection)
                }
                // The outcome is applied only if no newer revision exists, the controller is still
                // active and the session is unchanged.
                if (current == revision && active && state.value.session == session) {
                    if (connected) {
                        mutable.value = DeviceAdditionState(
                            session = selectedSession,
                            selecting = false,
                            selectionFailed = false,
                        )
                        discovery.close()
                        onSelected()
                    } else {
                        mutable.value = mutable.value.copy(selecting = false, selectionFailed = true)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a selection failure.
                throw error
            } catch (_: Exception) {
                if (current == revision && active && state.value.session == session) {
                    mutable.value = mutable.value.copy(selecting = false, selectionFailed = true)
                }
            } finally {
                // Only the newest job clears job and the selecting flag, so an older job finishing
                // late cannot reset the state of a newer selection.
                if (current == revision) {
                    job = null
                    mutable.value = mutable.value.copy(selecting = false)
                }
            }
        }
        job = newJob
        newJob.start()
        return true
    }

    private suspend fun selectCurrent(
        current: Long,
        session: DeviceAdditionSession,
        selection: DiscoveredProjector,
    ): Boolean {
        currentCoroutineContext().ensureActive()
        // These conditions are checked before and after the currentAccount suspension, because any
        // of them may have changed while the coroutine was suspended.
        if (
            !active ||
            !foreground ||
            current != revision ||
            state.value.session != session ||
            discovery.selection(selection) == null
        ) return false
        val stillOwner = currentAccount()
        currentCoroutineContext().ensureActive()
        return stillOwner &&
            active &&
            foreground &&
            current == revision &&
            state.value.session == session &&
            discovery.selection(selection) != null
    }

    fun dismissFailure() {
        mutable.value = mutable.value.copy(selectionFailed = false)
    }

    fun ownerPresentation(searchVisible: Boolean, wifiOpen: Boolean) {
        // Closes a presented session that is not browsing once neither search nor Wi-Fi is open.
        if (state.value.presented && !state.value.browsing && !searchVisible && !wifiOpen) {
            close()
        }
    }

    fun close() {
        // Read before the state is reset so that finishSelected still receives the chosen address.
        val finished = state.value.session?.selectedAddress
        invalidate()
        discovery.close()
        mutable.value = DeviceAdditionState(session = null, selecting = false, selectionFailed = false)
        if (active && finished != null) finishSelected(finished)
    }

    // After this, open, select and presentation all return without doing anything.
    fun deactivate() {
        active = false
        invalidate()
        discovery.deactivate()
        mutable.value = DeviceAdditionState(session = null, selecting = false, selectionFailed = false)
    }
}
