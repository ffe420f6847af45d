/*
 * Shows a full-screen dialog where the user picks artwork for projection from the phone's photo
 * library or from saved works, and reports the chosen ProjectItem through onSelect.
 * ProjectionArtworkPickerFeature connects the session's works model to the system photo picker. It
 * remembers which photo request is waiting for a result and passes the activity's resumed state to
 * the model. ProjectionArtworkPickerSheet draws the bottom sheet and switches between a source
 * menu and the embedded project library on its projects flag. ProjectionSourceRow renders each
 * menu entry. An imported photo is passed on once, after loading ends, and the model's imported
 * value is then consumed.
 */
package vip.artpanda.android.projection

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.app.ProjectionPickerSession
import vip.artpanda.android.inspiration.InspirationGalleryFeature
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedClearAndSetSemantics
import vip.artpanda.android.ui.localizedSemantics
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectLibraryFeature

/**
 * Owns the picker's UI state, while the works model owns library, import and error state; both
 * selection paths end in onSelect, and dismiss, back and the close controls end in onClose.
 */
@Composable
fun ProjectionArtworkPickerFeature(
    session: ProjectionPickerSession,
    onSelect: (ProjectItem) -> Unit,
    onClose: () -> Unit,
) {
    val libraryState by session.works.works.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Keyed on the owner session, so a new session starts back on the source menu;
    // rememberSaveable keeps the flag across configuration changes.
    var showProjects by rememberSaveable(session.works.owner.session) { mutableStateOf(false) }
    // Id of the photo request that is waiting for a picker result; it is saved so a result that
    // arrives after the activity is recreated can still be matched.
    var pendingPhotoId by rememberSaveable(session.works.owner.session) { mutableStateOf<String?>(null) }
    // Effects and dialog callbacks read these holders, so they always call the newest lambdas
    // without restarting.
    val latestSelect by rememberUpdatedState(onSelect)
    val latestClose by rememberUpdatedState(onClose)
    // Only RESUMED counts as active, so while the system picker covers the activity, isActive is
    // false.
    val isActive = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Reads the model's current state rather than the libraryState snapshot. It forwards the
    // result only when the outstanding photoRequest has the id we stored, and a cancelled pick
    // passes a null uri string.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val request = session.works.works.state.value
            .photoRequest
            ?.takeIf { it.id == pendingPhotoId }
        // Cleared before forwarding, so a later result can never match the same request again.
        pendingPhotoId = null
        if (request != null) {
            session.works.works.selectedPhoto(request, uri?.toString())
        }
    }

    // The active flag is only pushed while the source menu shows; in the project list this effect
    // does nothing, and ProjectLibraryFeature gets isActive through its active parameter.
    LaunchedEffect(isActive, showProjects) {
        if (!showProjects) {
            session.works.works.setActive(isActive)
        }
    }
    LaunchedEffect(
        libraryState.imported,
        libraryState.importing,
        libraryState.loading,
        showProjects,
        isActive,
    ) {
        // Waits until the menu is visible, the screen is resumed and no import or load is running.
        // The import is consumed before selecting so that a recomposition cannot deliver it twice,
        // and it is forwarded only if the works model is still current.
        if (!showProjects && isActive && !libraryState.importing && !libraryState.loading) {
            libraryState.imported
                ?.let { imported ->
                    session.works.works.consumeImported(imported.id)
                    if (session.works.isCurrent()) latestSelect(imported)
                }
        }
    }

    // beginPhotoSelection returning null means no picker opens. The request id is stored before
    // launch so the result callback can match it.
    fun launchPhotoSelection() {
        val request = session.works.works.beginPhotoSelection() ?: return
        pendingPhotoId = request.id
        try {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (_: Exception) {
            pendingPhotoId = null
            session.works.works.photoLaunchFailed(request)
        }
    }

    // The returned disposer runs when the session changes or the feature leaves composition.
    DisposableEffect(session) {
        ProjectionArtworkSessionDisposer(session)
    }

    // Turning off the platform width and window fitting lets the sheet cover the whole window and
    // apply the status and navigation bar insets itself.
    Dialog(
        onDismissRequest = { latestClose() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Back first steps from the project list to the menu and only closes the picker from the
        // menu.
        BackHandler(enabled = true) {
            if (showProjects) showProjects = false else latestClose()
        }
        ProjectionArtworkPickerSheet(
            projects = showProjects,
            importing = libraryState.importing,
            ready = libraryState.canModify,
            onPhotos = { launchPhotoSelection() },
            onProjects = { showProjects = true },
            onClose = { latestClose() },
            onBack = { showProjects = false },
        ) {
            // onProject is ignored here; a picked project arrives through onSelectProject. Photo
            // requests made inside the library use the same launch path as the menu row.
            ProjectLibraryFeature(
                model = session.works,
                onProject = {},
                active = isActive,
                onSelectProject = { latestSelect(it) },
                onRequestPhotoLibrary = { launchPhotoSelection() },
            ) { host ->
                InspirationGalleryFeature(session.gallery, host)
            }
        }
        // Errors are shown as an alert only over the menu, with retry and dismiss handed to the
        // model.
        if (!showProjects) {
            libraryState.operationError?.let { message ->
                IosAlertDialog(
                    onDismissRequest = session.works.works::dismissError,
                    confirmButton = {
                        TextButton(onClick = session.works.works::retry) { LocalizedText("重试") }
                    },
                    title = { LocalizedText("操作失败") },
                    text = { LocalizedText(message) },
                )
            }
        }
    }
}

/**
 * Stateless: the caller owns the projects flag and all actions; content is shown only in projects
 * mode.
 */
@Composable
fun ProjectionArtworkPickerSheet(
    projects: Boolean,
    importing: Boolean,
    ready: Boolean,
    onPhotos: () -> Unit,
    onProjects: () -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
    content: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // Scrim that closes the sheet on tap; its semantics are cleared so screen readers skip it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.34f))
                .clickable(onClick = onClose)
                .localizedClearAndSetSemantics {},
        )
        // With a maxHeight of 800dp, the sheet is 752dp in projects mode or at a font scale of 1.3
        // or more, and otherwise 360dp. In a 300dp-high window the menu gets 300dp.
        val height = if (projects || density.fontScale >= 1.3f) maxHeight * 0.94f else minOf(360.dp, maxHeight)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color.White)
                .navigationBarsPadding()
                .localizedSemantics { paneTitle = if (projects) "选择图片" else "选择图片来源" },
        ) {
            // dragged sums signed drag amounts, downward positive, and resets on each new drag.
            // The sheet closes only if the net distance at the end exceeds 80dp, for example 160px
            // at density 2.
            Column(
                modifier = Modifier.pointerInput(onClose) {
                    // Dragging the header downwards closes the sheet.
                    var dragged = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (dragged > with(density) { 80.dp.toPx() }) onClose() },
                    ) { _, dragAmount -> dragged += dragAmount }
                },
            ) {
                // Grab handle centred above the header row.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(width = 36.dp, height = 4.dp)
                            .background(Color(0xFFC7C7C7), RoundedCornerShape(2.dp)),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (projects) {
                        IconButton(onClick = onBack) {
                            LocalizedIcon(Icons.AutoMirrored.Outlined.ArrowBackIos, contentDescription = "返回")
                        }
                    } else {
                        // Reserves the place of the back button so the title stays put when the
                        // menu shows.
                        Spacer(Modifier.width(56.dp))
                    }
                    // Blank in projects mode, where the embedded library fills the rest of the
                    // sheet below.
                    LocalizedText(
                        text = if (projects) "" else "选择图片来源",
                        modifier = Modifier
                            .weight(1f)
                            .localizedSemantics { heading() },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(onClick = onClose) { LocalizedText("关闭", color = ProjectionInk, fontSize = 17.sp) }
                }
            }
            // weight(1f) gives the content or the menu all height left under the header.
            if (projects) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LocalizedText("从手机相册或已保存的作品中选择", Modifier.padding(bottom = 4.dp), ProjectionMuted, 15.sp)
                    // Photos need the library to allow changes and no import running; saved works
                    // only need no import running.
                    ProjectionSourceRow("从相册选择", "选择手机中的照片", Icons.Outlined.PhotoLibrary, ready && !importing, onPhotos, "photos")
                    ProjectionSourceRow("从作品选择", "使用已保存的画稿", Icons.Outlined.GridView, !importing, onProjects, "projects")
                    // Spinner that shows while a selected photo is being imported.
                    if (importing) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            LocalizedText("正在读取所选照片…", fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The tag makes test tags such as "projection.artwork-source.photos".
 */
@Composable
private fun ProjectionSourceRow(
    title: String,
    detail: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
) {
    // Clipping comes before background and clickable so the ripple follows the rounded corners;
    // padding comes after clickable so the whole row is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.03025f))
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("projection.artwork-source.$tag")
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // No content description, because the title text next to it already names the action.
            LocalizedIcon(icon, contentDescription = null, Modifier.size(22.dp), tint = ProjectionInk)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText(title, color = ProjectionInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            LocalizedText(detail, color = ProjectionMuted, fontSize = 12.sp)
        }
        LocalizedIcon(
            Icons.AutoMirrored.Outlined.ArrowForwardIos, contentDescription = null,
            Modifier.size(12.dp), tint = ProjectionMuted,
        )
    }
}
