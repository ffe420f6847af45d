/*
 * Hosts the signed-in app: it collects the runtime's main, profile and firmware state flows, then
 * derives which layer is on screen and whether navigation is blocked. Those flags are forwarded to
 * the runtime's devices, hotspot firmware and profile objects through keyed DisposableEffects, and
 * they decide which back handler is live. AppShellLayout renders either the editor workflow or the
 * tabbed navigation, with the artwork picker above it. The support sheet, the hotspot firmware
 * feature and one of two dialogs are composed on top. Ordering matters because a later sibling
 * draws above an earlier one.
 */
package vip.artpanda.android.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.firmware.FirmwareHotspotFeature
import vip.artpanda.android.firmware.FirmwareUpdatePanel
import vip.artpanda.android.inspiration.InspirationGalleryFeature
import vip.artpanda.android.profile.ProfileFeature
import vip.artpanda.android.projection.ProjectionArtworkPickerFeature
import vip.artpanda.android.projection.ProjectionEditorFeature
import vip.artpanda.android.projector.ProjectorHomeFeature
import vip.artpanda.android.support.SupportFeature
import vip.artpanda.android.ui.AppNavigation
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedClearAndSetSemantics
import vip.artpanda.android.ui.localizedSemantics
import vip.artpanda.android.ui.MainTab
import vip.artpanda.android.works.ProjectLibraryFeature

/**
 * Every effect below is keyed on runtime, so swapping runtimes disposes the old presentations
 * before the new runtime is told anything.
 */
@Composable
fun AuthenticatedApp(
    runtime: AccountAppRuntime,
    onFirmwareRestart: () -> Unit,
    onDeleteAccount: () -> Unit = {},
) {
    val state by runtime.state.collectAsStateWithLifecycle()
    val profileState by runtime.profile.state.collectAsStateWithLifecycle()
    val projectionFirmwareState by runtime.firmware.state.collectAsStateWithLifecycle()
    val firmwareState by runtime.hotspotFirmware.state.collectAsStateWithLifecycle()
    // Keyed on the session, so the support sheet closes whenever the session changes, but it stays
    // open across configuration changes within one session.
    var supportVisible by rememberSaveable(runtime.owner.session) { mutableStateOf(false) }
    val hostView = LocalView.current
    // Because && binds tighter than ||, this is true if the projection upgrade is busy, or if the
    // hotspot flow is busy on a real update rather than a version-only check. For example, hotspot
    // busy with versionCheckOnly true gives false.
    val firmwareUpdating = projectionFirmwareState.upgrade.phase.busy ||
        firmwareState.phase.busy && !firmwareState.versionCheckOnly
    DisposableEffect(hostView, firmwareUpdating) {
        val previous = hostView.keepScreenOn
        if (firmwareUpdating) {
            hostView.keepScreenOn = true
        }
        onDispose {
            // The effect restarts whenever firmwareUpdating flips, so on true→false the disposed
            // instance, which captured true, restores the pre-update value. When it captured false
            // it leaves keepScreenOn untouched, so it does not overwrite a value set elsewhere.
            hostView.keepScreenOn = if (firmwareUpdating) previous else hostView.keepScreenOn
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle by lifecycleOwner.lifecycle.currentStateAsState()
    val appForeground = lifecycle.isAtLeast(Lifecycle.State.STARTED)
    // A foreground change first runs dispose (presentApp(false)) and then the new effect, so going
    // to background reports false twice and returning reports false then true.
    DisposableEffect(runtime, appForeground) {
        runtime.devices.presentApp(appForeground)
        onDispose { runtime.devices.presentApp(false) }
    }
    val shellVisible = state.editor == null && !state.opening
    // The first argument is the narrower condition: foreground, no editor or opening overlay, and
    // support closed. The second is foreground alone. Disposal keeps the current foreground value
    // and only drops the first.
    DisposableEffect(runtime, appForeground, shellVisible, supportVisible) {
        runtime.hotspotFirmware.present(
            appForeground && shellVisible && !supportVisible,
            appForeground,
        )
        onDispose { runtime.hotspotFirmware.present(false, appForeground) }
    }
    // This requires RESUMED, while appForeground only needs STARTED, so the profile deactivates
    // slightly earlier when the activity is partially covered.
    val profileActive = shellVisible && state.selected == MainTab.MY &&
        lifecycle.isAtLeast(Lifecycle.State.RESUMED)
    // Both branches of the if call into profile, and firmware presentation follows the same flag.
    // Dispose always deactivates both, even when the effect was already inactive.
    DisposableEffect(runtime, profileActive) {
        if (profileActive) runtime.profile.activate() else runtime.deactivateProfile()
        runtime.firmware.present(profileActive)
        onDispose {
            runtime.firmware.present(false)
            runtime.deactivateProfile()
        }
    }
    // Written only by the tab features through onBlocksNavigation, and reset when the runtime
    // changes.
    var projectorBlocksNavigation by remember(runtime) { mutableStateOf(false) }
    var libraryBlocksNavigation by remember(runtime) { mutableStateOf(false) }
    val profileBlocksNavigation = profileState.navigation.current != null
    // This when has no else branch, so adding a MainTab entry forces a case here. Only the
    // selected tab's flag blocks navigation.
    val navigationBlocked = when (state.selected) {
        MainTab.PROJECTOR -> projectorBlocksNavigation
        MainTab.WORKS -> libraryBlocksNavigation
        MainTab.MY -> profileBlocksNavigation
    }
    // The two handlers never compete: this one needs opening, and the next one needs shellVisible,
    // which requires !opening.
    BackHandler(enabled = state.opening) { runtime.closeEditor() }
    // System back on a non-projector tab returns to PROJECTOR, but only when no support sheet,
    // overlay or tab-internal navigation should take the back press instead.
    BackHandler(
        enabled = shellVisible && !supportVisible &&
            !navigationBlocked && state.selected != MainTab.PROJECTOR,
    ) {
        runtime.selectTab(MainTab.PROJECTOR)
    }
    val editorController = state.editor
    // Null when no editor is open. AppShellLayout then shows the tabs, and otherwise shows only
    // this workflow.
    val editorWorkflow = editorController?.let { controller ->
        @Composable {
            ProjectionEditorFeature(
                controller = controller,
                onBack = runtime::closeEditor,
                onChoose = runtime::showPicker,
            )
        }
    }
    // Called with each tab and a bottom inset. A tab counts as active only when it is selected and
    // the shell is visible, so an open editor deactivates every tab.
    val tabContent: @Composable (MainTab, Dp) -> Unit = { tab, bottomPadding ->
        val active = shellVisible && state.selected == tab
        when (tab) {
            MainTab.PROJECTOR -> {
                val devices = runtime.devices
                ProjectorHomeFeature(
                    model = devices,
                    onProject = { runtime.openProjection(it) },
                    onExpired = runtime::checkSession,
                    active = active,
                    onBlocksNavigation = { projectorBlocksNavigation = it },
                    bottomInset = bottomPadding,
                )
            }
            MainTab.WORKS -> {
                val works = runtime.works
                ProjectLibraryFeature(
                    model = works,
                    onProject = runtime::projectFromWorks,
                    active = active,
                    canProject = runtime::canProjectFromWorks,
                    onRequestDeviceConnection = { runtime.selectTab(MainTab.PROJECTOR) },
                    onBlocksNavigation = { libraryBlocksNavigation = it },
                    contentModifier = Modifier.statusBarsPadding().navigationBarsPadding(),
                    primaryActionBottomClearance = bottomPadding,
                    inspiration = { host ->
                        InspirationGalleryFeature(
                            model = runtime.gallery,
                            host = host,
                        )
                    },
                )
            }
            MainTab.MY -> ProfileFeature(
                runtime = runtime.profile,
                onProfile = runtime::acceptProfile,
                onExpired = runtime::checkSession,
                onSignOut = runtime::signOut,
                onDeleteAccount = onDeleteAccount,
                deviceSummary = projectionFirmwareState.rowSummary,
                deviceUpdate = {
                    FirmwareUpdatePanel(
                        state = projectionFirmwareState,
                        onUpgrade = { runtime.firmware.upgrade() },
                        onCheck = { runtime.firmware.check() },
                        onConnect = { runtime.selectTab(MainTab.PROJECTOR) },
                        hotspot = firmwareState,
                        onHotspotUpgrade = runtime.hotspotFirmware::show,
                    )
                },
                bottomPadding = bottomPadding,
            )
        }
    }
    // While support is visible, the shell and picker are removed from the accessibility tree, so
    // screen readers reach only SupportFeature, which sits outside this inner Box.
    val foregroundSemantics = if (supportVisible) {
        Modifier.localizedClearAndSetSemantics { }
    } else {
        Modifier
    }
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().then(foregroundSemantics)) {
            AppShellLayout(
                selected = state.selected,
                onSelected = runtime::selectTab,
                modalVisible = supportVisible || navigationBlocked,
                opening = state.opening,
                workflow = editorWorkflow,
                content = tabContent,
            )
            // Drawn after the shell, so the picker covers both the tabs and the editor.
            state.picker?.let { picker ->
                ProjectionArtworkPickerFeature(
                    session = picker,
                    onSelect = runtime::selectArtwork,
                    onClose = runtime::closePicker,
                )
            }
        }
        SupportFeature(
            controller = runtime.support,
            visible = supportVisible,
            onVisibleChange = { supportVisible = it },
            enabled = runtime.isCurrent() && !state.opening && !firmwareUpdating &&
                !firmwareState.dialog && state.error == null,
        )
    }
    FirmwareHotspotFeature(runtime = runtime.hotspotFirmware, onRestart = onFirmwareRestart)
    // Only one dialog is shown at a time. The version-loading spinner wins over a pending error,
    // which stays in state and appears once loading ends or the shell is hidden.
    if (appForeground && shellVisible && !supportVisible &&
        firmwareState.versionLoading && !firmwareState.dialog
    ) {
        FirmwareVersionLoadingDialog(firmwareState.returningToWifi)
    } else {
        state.error?.let { error ->
            IosAlertDialog(
                onDismissRequest = runtime::dismissError,
                confirmButton = {
                    TextButton(onClick = runtime::dismissError) { LocalizedText("好") }
                },
                title = { LocalizedText("提示") },
                text = { LocalizedText(error) },
            )
        }
    }
}

/**
 * A full-window, non-dismissible spinner whose spoken description depends on whether the hotspot
 * flow is returning to the previous Wi-Fi.
 */
@Composable
private fun FirmwareVersionLoadingDialog(returningToWifi: Boolean) {
    val message = if (returningToWifi) {
        "正在返回原 Wi-Fi"
    } else {
        "正在读取投影仪版本"
    }
    // Back and outside taps are disabled and the dismiss callback is empty, so the dialog leaves
    // only when the caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The background is applied before the padding, so the rounded tile fills the full
            // 64dp while the ring is drawn in 64 − 2×17 = 30dp.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(64.dp)
                    .background(
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                        RoundedCornerShape(16.dp),
                    )
                    .padding(17.dp)
                    .testTag("firmware.version.loading")
                    .localizedSemantics {
                        contentDescription = message
                        // A polite live region makes screen readers announce the message when it
                        // switches between the two texts.
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.surface,
                strokeWidth = 3.dp,
                trackColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.24f),
            )
        }
    }
}

/**
 * Either workflow replaces the navigation entirely, or AppNavigation renders the tabs. While
 * opening is true, the tabs are also treated as modal and a scrim covers everything.
 */
@Composable
fun AppShellLayout(
    selected: MainTab,
    onSelected: (MainTab) -> Unit,
    modalVisible: Boolean,
    opening: Boolean = false,
    workflow: (@Composable () -> Unit)? = null,
    content: @Composable (MainTab, Dp) -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        if (workflow != null) {
            workflow()
        } else {
            AppNavigation(
                selected = selected,
                onSelected = onSelected,
                modalVisible = modalVisible || opening,
                content = content,
            )
        }
        // Composed after the content so it sits on top and intercepts input until opening ends.
        if (opening) {
            Box(
                Modifier
                    .fillMaxSize()
                    // Scrim absorbs touches and hides the content below from accessibility.
                    .background(Color.White.copy(alpha = 0.84f))
                    .clickable(onClick = {})
                    .localizedClearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Placeholder shown while the account runtime is unavailable. It shows a spinner, or when failed
 * is true, a message with retry and sign-out actions.
 */
@Composable
fun AccountRuntimeLoading(
    failed: Boolean,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        if (!failed) {
            CircularProgressIndicator()
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LocalizedText("暂时无法读取本地资料，请重试。")
                TextButton(onClick = onRetry) { LocalizedText("重试") }
                TextButton(onClick = onSignOut) { LocalizedText("退出") }
            }
        }
    }
}
