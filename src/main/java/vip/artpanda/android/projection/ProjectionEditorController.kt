/*
 * Coordinates one projection editing session for a single login owner, merging the draft store,
 * the saved artwork selection, the device connection and the live sync state into one observable
 * ProjectionEditorState. Public actions first check current(), then change the draft or the state,
 * then call refresh(), which decides whether live sync may send and rebuilds the preview when the
 * source or effect has changed. Artwork resolution, preview rendering, removal and selection
 * writes run as coroutines in a child supervisor scope. Each of these jobs is tied to a version
 * counter, so a result that arrives after a newer job started is dropped. Instances come from the
 * suspending open() factory, and close() tears everything down.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorSessionCommands
import vip.artpanda.android.projector.ProjectorSessionKind
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope

/**
 * The constructor is private, so the only way in is open(), which reads the saved selection and
 * checks the owner before any instance exists.
 */
class ProjectionEditorController private constructor(
    parent: CoroutineScope,
    val draft: ProjectionDraftStore,
    private val persistence: ProjectionSelectionPersistence,
    internal val storage: ProjectStorageScope,
    private val preparation: ProjectionArtworkPreparation,
    private val liveSync: ProjectionLiveSyncController<ProjectionRenderRequest>,
    private val currentOwner: () -> ProjectOwner?,
    initialSelection: ProjectionArtworkSelection,
    initialConnection: ProjectionEditorConnection,
    private val showConnectionPage: suspend (String) -> Unit,
    commands: ProjectorSessionCommands,
    private val io: CoroutineDispatcher,
) : Closeable {
    val owner: ProjectOwner = storage.owner
    /**
     * The SupervisorJob is a child of the parent's job, so cancelling the parent cancels this
     * scope. A failed preview or write job does not cancel its siblings, and close() cancels only
     * this scope.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]),
    )
    /**
     * Seeded with the draft's value at construction; init overwrites it again after selecting the
     * device and transport.
     */
    private val mutableState = MutableStateFlow(
        ProjectionEditorState(
            draft = draft.state.value,
            selection = initialSelection,
            connection = initialConnection,
        ),
    )
    val state: StateFlow<ProjectionEditorState> = mutableState.asStateFlow()
    private val writer = Mutex()
    /**
     * Starts at -1, so a write under version 0 (a flush before any persist) or version 1 is still
     * above it and gets stored.
     */
    private var savedVersion = -1L
    /**
     * Raised by each persist(). Only the write whose version still equals this may set
     * selectionWriteFailed, so an older write finishing late cannot hide a newer write's result.
     */
    private var writeVersion: Long = 0
    private var alive = true
    /**
     * True only while the editor is shown; refresh() lets live sync send only when this is set.
     */
    private var active = false
    /**
     * Clearing this to null forces the next preparePreview() to render again, even if the source
     * and effect are unchanged.
     */
    private var previewKey: Pair<ProjectionArtworkSource, ProjectionArtworkEffect>? = null
    private var previewJob: Job? = null
    private var sourceJob: Job? = null
    /**
     * Raised by each resolve() and by a completed removal; a resolve job whose captured version no
     * longer matches discards its result.
     */
    internal var sourceVersion: Long = 0
    private var removalJob: Job? = null
    /**
     * Raised when a removal starts, is abandoned or is cancelled; a removal job changes state only
     * while its captured version still matches.
     */
    private var removalVersion: Long = 0
    /**
     * refresh() consumes this flag by calling liveSync.retry() once, at the first refresh where
     * sending is eligible.
     */
    private var resumePendingWork = false
    /**
     * A PROJECTION cancel command for this owner's session runs cancelTransfers(). The random id
     * gives each editor its own registration, which close() releases.
     */
    private val cancellation: ProjectorSessionCommands.Registration = commands.register(
        owner.session,
        ProjectorSessionKind.PROJECTION,
        "projection-editor:${UUID.randomUUID()}",
    ) { cancelTransfers() }

    init {
        // Every collaborator must belong to the same owner; on a mismatch, require throws
        // IllegalArgumentException from the constructor.
        require(owner == draft.owner && owner == persistence.owner && owner == liveSync.owner)
        draft.selectDevice(initialConnection.calibrationDeviceId)
        // Wi-Fi is selected only when the connection was made over Wi-Fi and names a non-blank
        // Wi-Fi device; otherwise the draft keeps its stored transport.
        if (initialConnection.connectedOverWifi && initialConnection.wifiDeviceId.isNotBlank()) {
            draft.apply(ProjectionDraftAdjustment.SelectTransport(ProjectionDraftTransport.WIFI))
        }
        mutableState.value = state.value.copy(draft = draft.state.value)
        // Copies every draft change into the state and re-evaluates sync. The current() check also
        // closes the controller if the owner changed in the meantime.
        scope.launch {
            draft.state.collect { next ->
                if (current()) {
                    mutableState.value = state.value.copy(draft = next)
                    refresh()
                }
            }
        }
        scope.launch {
            liveSync.state.collect { next ->
                if (current()) mutableState.value = state.value.copy(live = next)
            }
        }
        // Passes resume = false because nothing has been paused yet, so no retry is requested.
        resolve(initialSelection, resume = false)
    }

    // Closes the controller as soon as the scope is gone or the login owner changed.
    internal fun current(): Boolean {
        if (!alive) return false
        if (scope.isActive && currentOwner() == owner) return true
        close()
        return false
    }

    /**
     * Leaving the editor ends any open edit and cancels a pending removal. refresh() then turns
     * sync off, because active is now false.
     */
    fun setActive(value: Boolean) {
        if (!current()) return
        active = value
        if (!value) {
            draft.endEditing()
            removalJob?.cancel()
        }
        refresh()
    }

    fun updateConnection(connection: ProjectionEditorConnection) {
        // An equal connection is ignored, so a repeated update does not reset
        // returnedToConnection.
        if (!current() || state.value.connection == connection) return
        val deviceChanged = state.value.connection.calibrationDeviceId != connection.calibrationDeviceId
        // A new calibration device, or blocked writes, abandons any removal in progress. Raising
        // removalVersion makes the cancelled job skip its catch and finally updates, so removing
        // is cleared here instead.
        if (deviceChanged || connection.writesBlocked) {
            val removalPending = state.value.removing
            // Only a device change during a removal asks for sync to resume; blocked writes alone
            // do not.
            if (removalPending && deviceChanged) resumePendingWork = true
            removalJob?.cancel()
            removalJob = null
            removalVersion += 1
            mutableState.value = state.value.copy(removing = false)
        }
        mutableState.value = state.value.copy(connection = connection, returnedToConnection = false)
        // On a device switch the draft loads that device's values. previewKey is cleared so the
        // preview is rebuilt even if the source and effect are unchanged.
        if (deviceChanged) {
            draft.endEditing()
            draft.selectDevice(connection.calibrationDeviceId)
            previewKey = null
        }
        mutableState.value = state.value.copy(draft = draft.state.value)
        refresh()
    }

    internal fun refresh() {
        if (!current()) return
        val current = state.value
        // Sending is eligible only when all of these hold: the editor is visible, the artwork is
        // resolved and present, no removal is running, writes are not blocked, and the selected
        // transport yields a non-empty target.
        val eligible = active && current.resolved != null && current.hasArtwork && !current.removing &&
            !current.connection.writesBlocked && current.connection.target(current.draft.values.selectedTransport).isNotEmpty()
        // Called on every refresh, including when eligible is false, so the sync controller always
        // receives the latest request and target.
        liveSync.update(
            current.request,
            current.connection.target(current.draft.values.selectedTransport),
            eligible,
        )
        // A retry requested while sending is ineligible waits here until a later refresh finds it
        // eligible.
        if (eligible && resumePendingWork) {
            resumePendingWork = false
            liveSync.retry()
        }
        // The update or retry calls above may have changed liveSync.state already; it is copied
        // now rather than waiting for the collector.
        mutableState.value = state.value.copy(live = liveSync.state.value)
        preparePreview()
    }

    /**
     * Runs from every refresh(). Because of the key check, the refresh() that follows a finished
     * image does not start another job.
     */
    private fun preparePreview() {
        val current = state.value
        val key = current.source to current.draft.values.effect
        if (previewKey == key) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        // The old image is dropped at once; preparing is true only when there is artwork to
        // render.
        mutableState.value = state.value.copy(
            preparedImage = null,
            preparing = current.hasArtwork,
            preparationFailed = false,
        )
        if (!current.hasArtwork) return
        previewJob = scope.launch {
            try {
                val image = preparation.image(key.first, key.second)
                // ensureActive throws if the job was cancelled after rendering. The key check
                // drops an image made for a source or effect that has since been replaced.
                ensureActive()
                if (!current() || previewKey != key) return@launch
                mutableState.value = state.value.copy(preparedImage = image, preparing = false)
                // The image's aspect ratio feeds the web geometry; for example, a 1200x800 image
                // gives 1.5.
                draft.apply(ProjectionDraftAdjustment.PrepareWebGeometry(image.width.toDouble() / image.height))
                mutableState.value = state.value.copy(draft = draft.state.value)
                refresh()
            } catch (error: CancellationException) {
                return@launch
            } catch (error: Exception) {
                if (current() && previewKey == key) {
                    mutableState.value = state.value.copy(preparing = false, preparationFailed = true)
                }
            }
        }
    }

    fun select(project: ProjectItem) {
        // The new selection is built from the current one before the draft is reset for the new
        // artwork.
        if (!current() || state.value.removing) return
        val selection = state.value.selection.selecting(project)
        // Pausing stops the old artwork from sending while the new one resolves; the flag restarts
        // sync once it is eligible.
        liveSync.pause()
        resumePendingWork = true
        draft.resetForNewArtwork(state.value.connection.calibrationDeviceId)
        mutableState.value = state.value.copy(
            draft = draft.state.value,
            selectedTool = null,
            selectedCorner = 0,
            removalConfirmation = null,
            returnedToConnection = false,
            operationError = null,
            cornerCorrection = false,
        )
        // Persisted before resolving; resolve() writes again only if the resolver changes the
        // selection.
        persist(selection)
        resolve(selection, resume = true)
    }

    /**
     * Clearing resolved makes refresh() turn sync off until the new source arrives. Resolution
     * runs on the io dispatcher, and the version check drops results from calls that have been
     * superseded.
     */
    private fun resolve(selection: ProjectionArtworkSelection, resume: Boolean) {
        if (resume) resumePendingWork = true
        val version = ++sourceVersion
        sourceJob?.cancel()
        previewJob?.cancel()
        previewKey = null
        mutableState.value = state.value.copy(
            selection = selection,
            resolved = null,
            preparedImage = null,
            preparing = false,
            preparationFailed = false,
        )
        refresh()
        sourceJob = scope.launch {
            try {
                val resolved = ProjectionArtworkResolver.resolve(selection, storage, io)
                ensureActive()
                if (!current() || sourceVersion != version) return@launch
                mutableState.value = state.value.copy(selection = resolved.selection, resolved = resolved)
                // The selection is written back only when the resolver changed it.
                if (selection != resolved.selection) persist(resolved.selection)
                refresh()
            } catch (error: CancellationException) {
                return@launch
            } catch (error: Exception) {
                if (current() && sourceVersion == version) {
                    // resolved stays null, so sync stays ineligible and the UI shows
                    // preparationFailed.
                    mutableState.value = state.value.copy(preparationFailed = true)
                }
            }
        }
    }

    fun selectLayer(layer: ProjectionArtworkLayer) = changeLayer { it.selectLayer(layer) }

    fun toggleLayer(layer: ProjectionArtworkLayer) = changeLayer { selection ->
        selection.toggleLayer(layer, state.value.resolved?.layers ?: emptyList())
    }

    /**
     * Needs an already resolved artwork. The resolved copy takes the new selection, so a layer
     * change does not trigger a new resolve.
     */
    private fun changeLayer(change: (ProjectionArtworkSelection) -> ProjectionArtworkSelection) {
        if (!current() || !state.value.canAdjust) return
        val resolved = state.value.resolved ?: return
        val selection = change(state.value.selection)
        mutableState.value = state.value.copy(
            selection = selection,
            resolved = resolved.copy(selection = selection),
        )
        persist(selection)
        refresh()
    }

    fun setProportionalScaling(enabled: Boolean) {
        if (!current() || state.value.removing) return
        draft.endEditing()
        val value = state.value
        // Turning proportional scaling on also turns corner correction off and leaves the corners
        // tool. Turning it off keeps corner correction as it was.
        val corner = value.cornerCorrection && !enabled
        val tool = if (enabled && value.selectedTool == ProjectionEditorTool.CORNERS) null else value.selectedTool
        mutableState.value = value.copy(proportionalScaling = enabled, cornerCorrection = corner, selectedTool = tool)
        refresh()
    }

    fun selectTool(tool: ProjectionEditorTool) {
        if (!current() || !state.value.canAdjust) return
        draft.endEditing()
        val value = state.value
        when (tool) {
            // SIZE toggles proportional scaling; it is never kept as the selected tool.
            ProjectionEditorTool.SIZE -> setProportionalScaling(!value.proportionalScaling)
            ProjectionEditorTool.CORNERS -> {
                // Enabling corner correction turns proportional scaling off, selects CORNERS and
                // resets to corner 0. Disabling it keeps the previous tool, unless that tool was
                // CORNERS.
                val nextCorner = !value.cornerCorrection
                val nextScale = value.proportionalScaling && !nextCorner
                val nextTool = if (nextCorner) tool else value.selectedTool.takeIf { it != tool }
                mutableState.value = value.copy(
                    cornerCorrection = nextCorner,
                    proportionalScaling = nextScale,
                    selectedTool = nextTool,
                    selectedCorner = if (nextCorner) 0 else value.selectedCorner,
                )
                refresh()
            }
            // ROTATION is applied at once as a 90-degree step; it is never kept as the selected
            // tool.
            ProjectionEditorTool.ROTATION -> apply(
                ProjectionDraftAdjustment.Set(
                    ProjectionDraftScalar.ROTATION,
                    ProjectionWebGeometry.rotatedAngle(draft.values.rotation, 90.0),
                ),
            )
            ProjectionEditorTool.MIRROR -> {
                // Tapping MIRROR again deselects it, falling back to CORNERS if corner correction
                // is still on.
                val nextTool = if (value.selectedTool == tool) {
                    if (value.cornerCorrection) ProjectionEditorTool.CORNERS else null
                } else tool
                mutableState.value = value.copy(selectedTool = nextTool)
                refresh()
            }
        }
    }

    fun selectCorner(index: Int) {
        if (current() && state.value.canAdjust && state.value.cornerCorrection && index in 0..3) {
            mutableState.value = state.value.copy(selectedCorner = index)
            refresh()
        }
    }

    /**
     * Gated by canAdjust; the internal steps in init and preparePreview call draft.apply directly
     * to bypass this check.
     */
    fun apply(adjustment: ProjectionDraftAdjustment) {
        if (!current() || !state.value.canAdjust) return
        draft.apply(adjustment)
        mutableState.value = state.value.copy(draft = draft.state.value)
        refresh()
    }

    fun beginEditing() {
        if (current() && state.value.canAdjust) draft.beginEditing()
    }

    fun endEditing() {
        if (current()) draft.endEditing()
    }

    /**
     * Needs finite dx and dy. With web geometry, the corner moves through movingCorner using the
     * image transform. Otherwise dx is divided by 640 and dy by 480; for example, dx 64 adds 0.1
     * to the point's x.
     */
    fun nudgeCorner(dx: Double, dy: Double) {
        if (!current() || !state.value.canAdjust || !state.value.cornerCorrection || !dx.isFinite() || !dy.isFinite()) return
        val values = draft.values
        val corner = state.value.selectedCorner
        val geometry = values.webGeometry
        if (geometry != null) {
            apply(
                ProjectionDraftAdjustment.SetWebGeometry(
                    geometry.movingCorner(corner, dx, dy, values.webImageTransform),
                ),
            )
        } else {
            val point = values.correction.points[corner]
            apply(
                ProjectionDraftAdjustment.SetCorrection(
                    values.correction.movingCorner(corner, ProjectionPoint(point.x + dx / 640.0, point.y + dy / 480.0)),
                ),
            )
        }
    }

    /**
     * With bluetoothFallback, the draft switches to Bluetooth first. The flag makes the next
     * eligible refresh call liveSync.retry().
     */
    fun retry(bluetoothFallback: Boolean = false) {
        if (!current() || !state.value.canAdjust) return
        if (bluetoothFallback) {
            draft.apply(ProjectionDraftAdjustment.SelectTransport(ProjectionDraftTransport.BLUETOOTH))
            mutableState.value = state.value.copy(draft = draft.state.value)
        }
        resumePendingWork = true
        refresh()
    }

    /** Sends a blank frame, so the projector shows nothing until the artwork changes. */
    fun clearScreen() {
        if (current() && state.value.canAdjust) liveSync.clear()
    }

    /**
     * Captures the request, target and owner, and whether sync was active. confirmRemoval rejects
     * the confirmation if any of these have changed, and uses wasSyncing to decide on resuming
     * after a failure.
     */
    fun requestRemoval() {
        if (!current() || !state.value.canAdjust) return
        val value = state.value
        mutableState.value = value.copy(
            removalConfirmation = ProjectionRemovalConfirmation(
                request = value.request,
                targetDeviceId = value.connection.target(value.draft.values.selectedTransport),
                owner = owner,
                wasSyncing = value.live.status in setOf(
                    ProjectionLiveStatus.WAITING,
                    ProjectionLiveStatus.SENDING,
                    ProjectionLiveStatus.RETRYING,
                    ProjectionLiveStatus.CONFIRMED,
                ),
            ),
        )
    }

    fun dismissRemoval() {
        if (current()) mutableState.value = state.value.copy(removalConfirmation = null)
    }

    fun dismissError() {
        if (current()) mutableState.value = state.value.copy(operationError = null)
    }

    fun confirmRemoval() {
        if (!current() || state.value.removing) return
        val confirmation = state.value.removalConfirmation ?: return
        val current = state.value
        // Rejected if the owner, request or target changed, if the target is empty or is not the
        // calibration device, or if writes are blocked. A fixed error message is shown instead.
        if (confirmation.owner != owner || confirmation.request != current.request ||
            confirmation.targetDeviceId != current.connection.target(current.draft.values.selectedTransport) ||
            confirmation.targetDeviceId.isEmpty() || confirmation.targetDeviceId != current.connection.calibrationDeviceId ||
            current.connection.writesBlocked
        ) {
            mutableState.value = current.copy(
                removalConfirmation = null,
                operationError = "当前图片或设备已经变化，请重新确认后移除。",
            )
            return
        }
        // Sync is paused and removing is set before the job starts, so refresh() keeps sync off
        // for the whole removal.
        val version = ++removalVersion
        resumePendingWork = false
        liveSync.pause()
        mutableState.value = state.value.copy(removing = true, removalConfirmation = null, operationError = null)
        refresh()
        removalJob = scope.launch {
            try {
                // Waits for the device to show its connection page. The checks that follow drop
                // the result if the removal was superseded, or if the request or target changed
                // during the wait.
                showConnectionPage(confirmation.targetDeviceId)
                ensureActive()
                val value = state.value
                if (!current() || version != removalVersion ||
                    value.request != confirmation.request ||
                    value.connection.target(value.draft.values.selectedTransport) != confirmation.targetDeviceId
                ) return@launch
                val empty = ProjectionArtworkSelection()
                // Resets to an empty artwork and sets returnedToConnection. Raising sourceVersion
                // and clearing previewKey makes any resolve or preview still running discard its
                // result.
                draft.resetForNewArtwork()
                mutableState.value = value.copy(
                    draft = draft.state.value,
                    selection = empty,
                    resolved = ProjectionResolvedArtwork(empty, null, emptyList()),
                    preparedImage = null,
                    preparing = false,
                    preparationFailed = false,
                    selectedTool = null,
                    selectedCorner = 0,
                    returnedToConnection = true,
                    cornerCorrection = false,
                )
                sourceVersion += 1
                sourceJob?.cancel()
                previewJob?.cancel()
                previewKey = null
                persist(empty)
            } catch (error: Exception) {
                if (current() && version == removalVersion) {
                    if (error !is CancellationException) {
                        mutableState.value = state.value.copy(
                            operationError = (error as? LanException)?.message ?: "设备尚未确认返回连接二维码，请重试。",
                        )
                    }
                    mutableState.value = state.value.copy(removing = false)
                    // Sync resumes after a failed removal if it was active before, or if the
                    // request changed in the meantime.
                    val wouldRestart = confirmation.wasSyncing || confirmation.request != state.value.request
                    if (wouldRestart) resumePendingWork = true
                    refresh()
                }
            } finally {
                // Runs after success as well, clearing removing and refreshing; a superseded job
                // changes nothing here.
                if (current() && version == removalVersion) {
                    removalJob = null
                    mutableState.value = state.value.copy(removing = false)
                    refresh()
                }
            }
        }
    }

    /**
     * Each call takes a higher version. If two write jobs acquire the mutex out of order, the
     * older selection is skipped instead of overwriting the newer one.
     */
    internal fun persist(selection: ProjectionArtworkSelection) {
        val version = ++writeVersion
        scope.launch { write(selection, version) }
    }

    // Writes are serialized; a write older than the last saved version is skipped.
    private suspend fun write(selection: ProjectionArtworkSelection, version: Long): Boolean = try {
        writer.withLock {
            currentCoroutineContext().ensureActive()
            persistence.requireActive()
            if (version > savedVersion) {
                persistence.write(selection)
                savedVersion = version
            }
        }
        if (current() && version == writeVersion) mutableState.value = state.value.copy(selectionWriteFailed = false)
        true
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a failed write.
        throw error
    } catch (error: Exception) {
        if (current() && version == writeVersion) {
            mutableState.value = state.value.copy(selectionWriteFailed = true)
        }
        false
    }

    /**
     * Writes the current selection under the latest version and waits for it. The write is skipped
     * if that version was already saved, yet still counts as success; for example, writeVersion 3
     * with savedVersion 3 returns true without writing. Returns true only if both the draft and
     * the selection were persisted.
     */
    suspend fun flush(): Boolean {
        if (!current()) return false
        val selection = state.value.selection
        val version = writeVersion
        val selectionSaved = scope.async { write(selection, version) }.await()
        return draft.flushPersistence() && selectionSaved
    }

    /**
     * Reports whether waiting, sending, retrying, clearing or a removal was in progress, then
     * stops all of it and drops any pending resume.
     */
    fun cancelTransfers(): Boolean {
        if (!current()) return false
        val hadWork = state.value.live.status in setOf(
            ProjectionLiveStatus.WAITING,
            ProjectionLiveStatus.SENDING,
            ProjectionLiveStatus.RETRYING,
            ProjectionLiveStatus.CLEARING,
        ) || state.value.removing
        resumePendingWork = false
        // Raising the version makes the cancelled removal job skip its catch and finally updates.
        removalVersion += 1
        removalJob?.cancel()
        removalJob = null
        mutableState.value = state.value.copy(removing = false)
        liveSync.pause()
        return hadWork
    }

    /**
     * Does nothing after the first call. The draft edit is ended only while the same owner is
     * logged in. alive is cleared before the scope is cancelled, so jobs finishing during
     * cancellation see current() as false and leave the reset state alone.
     */
    override fun close() {
        if (!alive) return
        if (currentOwner() == owner) draft.endEditing()
        alive = false
        cancellation.close()
        liveSync.close()
        scope.cancel()
        mutableState.value = ProjectionEditorState(draft = ProjectionDraftState(owner, ProjectionDraftValues.initial))
        previewKey = null
        sourceJob = null
        previewJob = null
        removalJob = null
    }

    companion object {
        /**
         * Checks the owner and active storage both before and after the suspending read, throwing
         * CancellationException if the login changed, so no controller is built for an owner who
         * is no longer logged in.
         */
        internal suspend fun open(
            parent: CoroutineScope,
            draft: ProjectionDraftStore,
            persistence: ProjectionSelectionPersistence,
            storage: ProjectStorageScope,
            preparation: ProjectionArtworkPreparation,
            liveSync: ProjectionLiveSyncController<ProjectionRenderRequest>,
            currentOwner: () -> ProjectOwner?,
            connection: ProjectionEditorConnection = ProjectionEditorConnection(),
            showConnectionPage: suspend (String) -> Unit,
            commands: ProjectorSessionCommands = ProjectorSessionCommands.shared,
            io: CoroutineDispatcher = Dispatchers.IO,
        ): ProjectionEditorController {
            require(storage.owner == draft.owner &&
                storage.owner == persistence.owner &&
                storage.owner == liveSync.owner
            )
            if (currentOwner() != storage.owner) throw CancellationException("Editor login changed")
            storage.requireActive()
            persistence.requireActive()
            val selection = persistence.read()
            currentCoroutineContext().ensureActive()
            storage.requireActive()
            persistence.requireActive()
            if (currentOwner() != storage.owner) throw CancellationException("Editor login changed")
            return ProjectionEditorController(
                parent = parent,
                draft = draft,
                persistence = persistence,
                storage = storage,
                preparation = preparation,
                liveSync = liveSync,
                currentOwner = currentOwner,
                initialSelection = selection,
                initialConnection = connection,
                showConnectionPage = showConnectionPage,
                commands = commands,
                io = io,
            )
        }
    }
}
