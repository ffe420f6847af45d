/*
 * Connects a project-library view model to the Compose UI. It collects state flows for the works
 * list, the deleted list, two photo-download helpers and the photo-permission request, then draws
 * a main screen, a management bottom sheet, feedback dialogs and a device-connection prompt from
 * them. The local flags managing and deleted choose which controller is active and visible, and
 * launched effects push that choice back into the model. Photo picking starts in pickPhoto, stores
 * a pending request id and ends in the picker callback. A navigation-blocking flag is derived on
 * each recomposition, reported through onBlocksNavigation, and reset to false on disposal.
 */
package vip.artpanda.android.works

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import vip.artpanda.android.profile.PersonalBottomSheet
import vip.artpanda.android.ui.IosAlertDialog

@Composable
fun ProjectLibraryFeature(
    model: ProjectLibraryViewModel,
    onProject: (ProjectItem) -> Unit,
    active: Boolean = true,
    onSelectProject: ((ProjectItem) -> Unit)? = null,
    canProject: () -> Boolean = { false },
    onRequestDeviceConnection: (() -> Unit)? = null,
    onRequestPhotoLibrary: (() -> Unit)? = null,
    onBlocksNavigation: (Boolean) -> Unit = {},
    contentModifier: Modifier = Modifier,
    primaryActionBottomClearance: Dp = 0.dp,
    inspiration: @Composable (InspirationHost) -> Unit
) {
    val state by model.works.state.collectAsStateWithLifecycle()
    val management by model.deleted.state.collectAsStateWithLifecycle()
    val workDownload by model.worksDownload.state.collectAsStateWithLifecycle()
    val deletedDownload by model.deletedDownload.state.collectAsStateWithLifecycle()
    val permissionRequest by model.photoPermission.request.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    // A list counts as visible only while the host is active and its lifecycle is at least
    // RESUMED, so pausing the activity deactivates the works list too.
    val visible = active && lifecycle.isAtLeast(Lifecycle.State.RESUMED)
    // Together with deleted this gives three modes: main list (managing false), management
    // overview (managing true, deleted false) and deleted list (both true). Keying on model resets
    // the mode when the model changes.
    var managing by remember(model) { mutableStateOf(false) }
    var deleted by remember(model) { mutableStateOf(false) }
    // Snapshot of counts shown in the management overview. It is seeded from the main list when
    // management opens and refreshed from the deleted list while that list is shown.
    var overviewCounts by remember(model) { mutableStateOf<ProjectCounts?>(null) }
    var deviceConnectionPromptVisible by remember(model) { mutableStateOf(false) }
    var inspirationSheetVisible by remember(model) { mutableStateOf(false) }
    // Saveable so a pending picker request survives recreation while the picker is open. Keying on
    // session and account drops it when the owner changes.
    var pendingPhotoRequestId by rememberSaveable(model.owner.session, model.owner.account) {
        mutableStateOf<String?>(null)
    }
    val updatedBlocks by rememberUpdatedState(onBlocksNavigation)
    val focusManager = LocalFocusManager.current
    val openPhotoSettings = rememberPhotoSettingsAction()
    if (active) {
        PhotoPermissionFeature(model.photoPermission, model.owner)
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Only accept the result for the request that launched the picker for this owner.
        val request = model.works.state.value.photoRequest
            ?.takeIf { it.id == pendingPhotoRequestId && it.owner == model.owner }
        // The id is cleared whether or not the result matched. A null uri (picker cancelled) is
        // still passed on as null for a matching request.
        pendingPhotoRequestId = null
        if (request != null) model.works.selectedPhoto(request, uri?.toString())
    }

    // For example, visible=true, managing=true, deleted=false leaves both lists inactive while the
    // overview is shown.
    LaunchedEffect(visible, managing, deleted) {
        model.works.setActive(visible && !managing)
        model.deleted.setActive(visible && managing && deleted)
    }
    LaunchedEffect(management.counts, managing, deleted) {
        // Null counts leave the previous snapshot in place, so the overview keeps the last known
        // numbers.
        if (managing && deleted && management.counts != null) overviewCounts = management.counts
    }
    LaunchedEffect(active, managing, deleted, state.query.personal) {
        // These use active rather than visible, so download helpers stay visible while the host is
        // paused. The works helper counts only for a personal query.
        model.worksDownload.setVisible(active && !managing && state.query.personal)
        model.deletedDownload.setVisible(active && managing && deleted)
    }
    // Download outcomes block only on personal queries, and the inspiration sheet blocks only on
    // non-personal ones.
    val blocksNavigation = active && (
        managing ||
            deviceConnectionPromptVisible ||
            state.blocksPaging ||
            permissionRequest != null ||
            (state.query.personal && workDownload.outcome != null) ||
            (!state.query.personal && inspirationSheetVisible)
        )
    // updatedBlocks always points at the latest callback, so a new lambda from the caller does not
    // restart the effect.
    LaunchedEffect(blocksNavigation) { updatedBlocks(blocksNavigation) }
    LaunchedEffect(state.imported, state.loading, state.importing, visible) {
        // A freshly imported project is consumed only once the list is visible and idle. It is
        // consumed even when the model is no longer current; only the selection is skipped then.
        state.imported?.takeIf { visible && !state.loading && !state.importing }?.let { created ->
            model.works.consumeImported(created.id)
            if (model.isCurrent()) onSelectProject?.invoke(created)
        }
    }
    // Runs when the composable leaves or the model changes, so the old model's lists are
    // deactivated and navigation is unblocked.
    DisposableEffect(model) {
        onDispose {
            model.works.setActive(false)
            model.deleted.setActive(false)
            updatedBlocks(false)
        }
    }

    fun pickPhoto() {
        focusManager.clearFocus()
        // A host-supplied photo-library handler replaces the built-in picker entirely. It is
        // invoked only when the model is current and the list can be modified.
        if (onRequestPhotoLibrary != null) {
            if (model.isCurrent() && state.canModify) onRequestPhotoLibrary.invoke()
            return
        }
        val request = model.works.beginPhotoSelection() ?: return
        pendingPhotoRequestId = request.id
        // If launching throws, the pending id is cleared and the model is told the request failed,
        // so no stale request waits for a result.
        try {
            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (e: Exception) {
            pendingPhotoRequestId = null
            model.works.photoLaunchFailed(request)
        }
    }

    fun open(item: ProjectItem) {
        // Archived items are never opened. Selection mode takes priority; otherwise, when a
        // connection handler exists and projecting is not possible, the prompt is shown instead of
        // projecting.
        if (model.isCurrent() && item.archivedAt == null) {
            when {
                onSelectProject != null -> onSelectProject.invoke(item)
                onRequestDeviceConnection != null && !canProject() -> deviceConnectionPromptVisible = true
                else -> onProject(item)
            }
        }
    }

    fun canUseInspiration(): Boolean {
        if (!model.isCurrent()) return false
        // Same device check as open, but skipped in selection mode, where no projection happens.
        if (onSelectProject == null && onRequestDeviceConnection != null && !canProject()) {
            deviceConnectionPromptVisible = true
            return false
        }
        return true
    }

    fun closeManagement() {
        managing = false
        deleted = false
        // Any pending prompt and error on the deleted list are dismissed so they do not reappear
        // when management is opened again.
        model.deleted.state.value.prompt?.let { model.deleted.dismissPrompt(it.id) }
        model.deleted.dismissError()
    }

    // Builds one action set for either controller; arguments are positional, so their order must
    // match the ProjectLibraryActions constructor. Item actions pass displayed.owner so the
    // controller receives the owner of the state the item came from.
    fun actions(controller: ProjectLibraryController, displayed: ProjectLibraryState) = ProjectLibraryActions(
        controller::setSearch,
        controller::setFilter,
        controller::clearFilters,
        ::pickPhoto,
        controller::retry,
        controller::loadMore,
        { item -> controller.open(item.id, displayed.owner, ::open) },
        { controller.requestArchive(it.id, displayed.owner) },
        { controller.restore(it.id, displayed.owner) },
        { controller.requestDelete(it.id, displayed.owner) },
        controller::prepareDeleteAll,
        {
            focusManager.clearFocus()
            // The main list's counts are copied before switching, so the overview has numbers
            // before the deleted list loads.
            overviewCounts = state.counts
            managing = true
            deleted = false
        },
        { item ->
            controller.itemForAction(item.id, displayed.owner)?.let { found ->
                val download = if (displayed.query.archived) model.deletedDownload else model.worksDownload
                download.save { model.photoExportSourceOf(found) }
            }
        }
    )

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // layoutVisible is false while managing, so the main list's layout is hidden behind the
        // sheet.
        ProjectLibraryScreen(
            state = state,
            actions = actions(model.works, state),
            modifier = contentModifier,
            selectingInspiration = onSelectProject != null,
            layoutVisible = active && !managing,
            downloadingPhoto = workDownload.saving,
            primaryActionBottomClearance = primaryActionBottomClearance,
            artwork = { ProjectArtwork(it, model.library.storage, model.artwork, state.revision) },
            inspiration = { left ->
                inspiration(
                    InspirationHost(
                        left && visible && !managing,
                        state.query.search,
                        onSelectProject != null,
                        ::canUseInspiration,
                        ::open,
                        { focusManager.clearFocus() },
                        { inspirationSheetVisible = it },
                        primaryActionBottomClearance
                    )
                )
            }
        )
        // The title and back action follow the mode; the overview has no back action, so only
        // onClose leaves the sheet.
        if (managing) {
            PersonalBottomSheet(
                title = if (deleted) "最近删除" else "作品管理",
                onClose = ::closeManagement,
                onBack = if (deleted) ({ deleted = false }) else null
            ){
                if (deleted) {
                    ProjectLibraryScreen(
                        state = management,
                        actions = actions(model.deleted, management),
                        modifier = Modifier.weight(1f),
                        layoutVisible = active,
                        downloadingPhoto = deletedDownload.saving,
                        artwork = { ProjectArtwork(it, model.library.storage, model.artwork, management.revision) },
                        inspiration = emptyInspirationSlot
                    )
                } else {
                    // Filters on the deleted list are cleared before it is shown, so it opens
                    // unfiltered.
                    ProjectManagement(
                        counts = overviewCounts,
                        onOpenDeleted = {
                            model.deleted.clearFilters()
                            deleted = true
                        }
                    )
                }
            }
        }
        // Operation feedback is shown only for the controller currently on screen; the branch
        // below covers the deleted list.
        if (active && !managing) {
            ProjectOperationFeedback(
                state = state,
                onDismissPrompt = model.works::dismissPrompt,
                onConfirmPrompt = model.works::confirm,
                onDismissError = model.works::dismissError
            )
        }
        if (active && managing && deleted) {
            ProjectOperationFeedback(
                state = management,
                onDismissPrompt = model.deleted::dismissPrompt,
                onConfirmPrompt = model.deleted::confirm,
                onDismissError = model.deleted::dismissError
            )
        }
        // The download feedback conditions mirror the setVisible calls above, adding the managing
        // check.
        if (active && !managing && state.query.personal) {
            PhotoDownloadFeedback(
                state = workDownload,
                onDismiss = model.worksDownload::dismiss,
                onSettings = openPhotoSettings
            )
        }
        if (active && managing && deleted) {
            PhotoDownloadFeedback(
                state = deletedDownload,
                onDismiss = model.deletedDownload::dismiss,
                onSettings = openPhotoSettings
            )
        }
        if (active && deviceConnectionPromptVisible) {
            // Confirming hides the prompt before calling the host's connection handler; both
            // dismiss paths only hide it.
            IosAlertDialog(
                onDismissRequest = { deviceConnectionPromptVisible = false },
                confirmButton = {
                    TextButton(onClick = {
                        deviceConnectionPromptVisible = false
                        onRequestDeviceConnection?.invoke()
                    }, content = connectDeviceButton)
                },
                dismissButton = { TextButton(onClick = { deviceConnectionPromptVisible = false }, content = connectPromptCancelButton) },
                title = noDeviceTitle,
                text = connectDeviceFirstText,
                containerColor = Color.White
            )
        }
    }
}
