/*
 * Holds one owner's projection draft in a StateFlow, keeps undo and redo snapshots of whole value
 * sets, and while a device is selected refreshes that device's calibration on every change. Each
 * change bumps a version, publishes the state as dirty and restarts a 400 ms delayed write. The
 * write runs under a mutex, saves only when the version has moved past the last saved one, and
 * refuses when the current owner no longer matches. Stores are built only through open, which
 * reads the stored record first; close cancels the store's own scope, which drops any pending
 * write.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vip.artpanda.android.works.ProjectOwner

/**
 * The projection draft of one owner: its values with undo and redo, the geometry kept per device,
 * and a debounced write of both to [ProjectionDraftPersistence].
 */
class ProjectionDraftStore private constructor(
    parent: CoroutineScope,
    private val storage: ProjectionDraftPersistence,
    private val currentOwner: () -> ProjectOwner?,
    record: ProjectionDraftRecord,
) : Closeable {
    val owner: ProjectOwner = storage.owner
    /**
     * A child scope with its own SupervisorJob under the parent's job: close cancels it without
     * touching the parent, and a failing write coroutine doesn't cancel its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    private val mutable = MutableStateFlow(ProjectionDraftState(owner, record.values))
    val state: StateFlow<ProjectionDraftState> = mutable.asStateFlow()
    val values: ProjectionDraftValues get() = state.value.values

    private val calibrations = record.calibrations.toMutableMap()
    /**
     * Empty until selectDevice is called, and while empty change records no calibration.
     */
    private var device = ""
    /**
     * Oldest snapshot first, so apply trims from the front once there are more than HISTORY (50).
     */
    private val undo = ArrayDeque<ProjectionDraftValues>()
    private val redo = ArrayDeque<ProjectionDraftValues>()
    // While an edit (a gesture) is open, its adjustments form one undo step.
    private var editing = false
    /**
     * Set once the open gesture has pushed its first snapshot; later adjustments of the same
     * gesture then push none.
     */
    private var editStarted = false
    /**
     * version counts changes and savedVersion is the last version written, so version >
     * savedVersion means unsaved work.
     */
    private var version = 0L
    private var savedVersion = 0L
    private val writer = Mutex()
    private var pending: Job? = null

    fun apply(adjustment: ProjectionDraftAdjustment) {
        val before = values
        val next = before.applying(adjustment)
        // An adjustment that changes nothing leaves history, state and the pending write
        // untouched.
        if (next == before) return
        // Fitting the geometry to the artwork and the transport choice are no edits to undo.
        val edit = adjustment !is ProjectionDraftAdjustment.PrepareWebGeometry && adjustment !is ProjectionDraftAdjustment.SelectTransport
        // Outside a gesture every edit pushes a snapshot; inside one, only the first does. E.g.
        // begin, three drags, end gives one undo step back to the values before the first drag.
        if (edit && (!editing || !editStarted)) {
            undo.addLast(before)
            if (undo.size > HISTORY) undo.removeFirst()
            editStarted = editing
        }
        // A new edit drops the redo branch; fitting geometry and choosing transport keep it.
        if (edit) redo.clear()
        change(next)
    }

    fun beginEditing() {
        editing = true
        editStarted = false
    }

    fun endEditing() {
        editing = false
        editStarted = false
    }

    fun undo() = step(undo, redo)

    fun redo() = step(redo, undo)

    private fun step(from: ArrayDeque<ProjectionDraftValues>, to: ArrayDeque<ProjectionDraftValues>) {
        // An empty stack does nothing; otherwise the current values go onto the other stack so the
        // step can be reversed, and any open gesture is closed so its next adjustment starts a
        // fresh snapshot.
        val target = from.removeLastOrNull() ?: return
        endEditing()
        to.addLast(values)
        change(target)
    }

    /** Saves the geometry of the device left behind and restores the one kept for [deviceId]. */
    fun selectDevice(deviceId: String) {
        if (deviceId == device) return
        device = deviceId
        // The device id switches even when no geometry is kept for it, and values and history then
        // stay as they are; the device left behind keeps whatever change last recorded for it.
        val restored = calibrations[deviceId]?.restoring(values) ?: return
        // History is cleared so that undo can't step back into another device's geometry.
        undo.clear()
        redo.clear()
        change(restored)
    }

    /** New artwork starts from the initial values, in the geometry kept for [deviceId] if given. */
    fun resetForNewArtwork(deviceId: String? = null) {
        endEditing()
        undo.clear()
        redo.clear()
        if (deviceId != null) device = deviceId
        val reset = values.applying(ProjectionDraftAdjustment.Reset)
        // With calibrate false the reset values are not recorded as the device's calibration, so a
        // device with none kept still has none.
        change(deviceId?.let { calibrations[it] }?.restoring(reset) ?: reset, calibrate = false)
    }

    private fun change(next: ProjectionDraftValues, calibrate: Boolean = true) {
        // Records the geometry of next under the selected device on every change except a reset.
        if (calibrate && device.isNotEmpty()) calibrations[device] = ProjectionDeviceCalibration.from(next)
        version += 1
        mutable.value = state.value.copy(
            values = next,
            undoCount = undo.size,
            redoCount = redo.size,
            dirty = true,
        )
        // Debounce: each change cancels the delayed write and starts a new one, so a burst of
        // changes writes once, 400 ms after the last change.
        pending?.cancel()
        pending = scope.launch {
            delay(WRITE_DELAY_MILLIS)
            write()
        }
    }

    private suspend fun write(): Boolean = try {
        writer.withLock {
            // The version is read under the lock; a change that arrives during storage.write
            // pushes version past target, so the state stays dirty for the next write.
            val target = version
            if (target > savedVersion) {
                // An owner mismatch throws CancellationException, which the catch below rethrows
                // instead of reporting it as writeFailed.
                if (currentOwner() != owner) throw CancellationException("Projection draft login changed")
                storage.write(ProjectionDraftRecord(values, calibrations.toMap()))
                savedVersion = target
            }
            mutable.value = state.value.copy(dirty = version > savedVersion, writeFailed = false)
        }
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        mutable.value = state.value.copy(writeFailed = true)
        false
    }

    /** Writes what is not saved yet at once; false when the write failed or the owner changed. */
    suspend fun flushPersistence(): Boolean {
        // The delayed write is cancelled first so it can't run a second write after this one.
        pending?.cancel()
        pending = null
        return try {
            write()
        } catch (error: CancellationException) {
            false
        }
    }

    override fun close() {
        scope.cancel()
    }

    companion object {
        private const val HISTORY = 50
        private const val WRITE_DELAY_MILLIS = 400L

        suspend fun open(
            scope: CoroutineScope,
            storage: ProjectionDraftPersistence,
            currentOwner: () -> ProjectOwner?,
        ): ProjectionDraftStore {
            storage.requireActive()
            // requireActive is checked on both sides of the suspending read; a missing record
            // starts from default values and no calibrations.
            val record = storage.read() ?: ProjectionDraftRecord()
            storage.requireActive()
            return ProjectionDraftStore(scope, storage, currentOwner, record)
        }
    }
}
