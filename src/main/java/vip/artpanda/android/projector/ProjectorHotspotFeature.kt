/*
 * Drives the projector hotspot connection flow in Compose. It collects the coordinator's state,
 * hands that state plus a set of actions to the caller's content, and overlays a bottom sheet for
 * manual entry, switching networks or QR scanning. User actions pass through act, which may first
 * request runtime permissions, and then reach the coordinator through apply. Sheet choices hide
 * the sheet before acting. While active, started and sheet-free, the feature polls the coordinator
 * every three seconds. It reports an overlay whenever a sheet or permission request is pending,
 * and cancels pending coordinator work on disposal.
 */
package vip.artpanda.android.projector

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.artpanda.android.ui.StationaryKeyboardDialog
import vip.artpanda.android.ui.localizeAppText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectorHotspotFeature(
    coordinator: HotspotCoordinator,
    onVerifyHotspot: (String) -> Unit,
    active: Boolean = true,
    onOverlayChanged: (Boolean) -> Unit = {},
    content: @Composable (HotspotUiState, HotspotActions) -> Unit,
) {
    val state by coordinator.state.collectAsStateWithLifecycle()
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read through rememberUpdatedState so that callbacks firing later, such as permission
    // results, settings results or the coroutine after hiding a sheet, see the current active
    // value rather than the one captured when they were created.
    val visible by rememberUpdatedState(active)
    val reportOverlay by rememberUpdatedState(onOverlayChanged)

    // Keyed on coordinator, so supplying a different coordinator resets the open sheet, the typed
    // SSID and the permission bookkeeping.
    var page by remember(coordinator) { mutableStateOf<HotspotSheet?>(null) }
    var ssid by remember(coordinator) { mutableStateOf("") }
    var pendingPermission by remember(coordinator) { mutableStateOf<HotspotAction?>(null) }
    // Once set, later actions skip the permission request and go straight to apply, even if access
    // is still PERMISSION_REQUIRED.
    var askedPermission by remember(coordinator) { mutableStateOf(false) }
    // The scan sheet opens fully expanded, while the other sheets may rest partially expanded.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = page == HotspotSheet.SCAN)

    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The pending action is cleared before it runs, so the overlay report can drop back to
        // false.
        val action = pendingPermission
        pendingPermission = null
        if (action != null && visible) apply(coordinator, visible, action)
    }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // On return from system settings, a selected network is rechecked; with no selection a
        // general refresh runs instead.
        if (visible) if (coordinator.state.value.selectedSsid != null) coordinator.checkCurrent() else coordinator.refresh()
    }
    DisposableEffect(coordinator) {
        onDispose {
            pendingPermission = null
            coordinator.cancelPendingWork()
            reportOverlay(false)
        }
    }
    LaunchedEffect(page, pendingPermission) {
        reportOverlay(page != null || pendingPermission != null)
    }
    // Asks for the runtime permissions once before the first connection attempt.
    fun act(action: HotspotAction) {
        // Taps are ignored while hidden or while the coordinator reports busy, so a second action
        // cannot start mid-operation.
        if (visible && !coordinator.state.value.busy) {
            if (coordinator.access() == HotspotAccess.PERMISSION_REQUIRED && !askedPermission) {
                askedPermission = true
                pendingPermission = action
                permissions.launch(HotspotNativePolicy.permissions(Build.VERSION.SDK_INT).toTypedArray())
            } else apply(coordinator, visible, action)
        }
    }
    // Cancels any in-flight coordinator work and clears old input before the new sheet appears.
    fun present(next: HotspotSheet) {
        if (visible && !coordinator.state.value.busy) {
            coordinator.cancelPendingWork(); ssid = ""; page = next
        }
    }
    // Hides the sheet, clears its input and then runs the follow-up while still visible.
    fun close(after: () -> Unit = {}) {
        scope.launch {
            // hide suspends until the sheet animation ends, so the follow-up action starts only
            // after the sheet is gone.
            sheet.hide(); page = null; ssid = ""; if (visible) after()
        }
    }
    // Any key change cancels the previous run, including its polling loop. presentation receives
    // whether the screen is active and whether the lifecycle is below STARTED.
    LaunchedEffect(coordinator, active, lifecycle, page) {
        coordinator.presentation(active, !lifecycle.isAtLeast(Lifecycle.State.STARTED))
        if (!active) {
            pendingPermission = null
            page = null
            ssid = ""
        }
        // Poll the hotspot state while the feature is shown without a sheet.
        if (active && page == null && lifecycle.isAtLeast(Lifecycle.State.STARTED)) {
            coordinator.refresh()
            // The loop never exits on its own; it stops only when the effect is cancelled by a key
            // change or by leaving composition.
            while (true) {
                delay(3_000)
                coordinator.refresh()
            }
        }
    }
    // The fifth lambda picks a primary action from state. A connected SSID is verified. An
    // unavailable phase opens the manual sheet when unsupported, or the matching system settings
    // otherwise. A failed phase with a selection retries that SSID. Anything else starts a search.
    val actions = HotspotActions(
        { act(HotspotAction.Search) },
        { present(HotspotSheet.MANUAL) },
        { present(HotspotSheet.SCAN) },
        { present(HotspotSheet.SWITCH) },
        {
            val connected = state.connectedSsid
            if (connected != null) onVerifyHotspot(connected)
            else if (state.phase == HotspotPhase.UNAVAILABLE) {
                if (state.access == HotspotAccess.UNSUPPORTED) present(HotspotSheet.MANUAL)
                else settingsAction(context, settings, state)
            } else if (state.phase == HotspotPhase.FAILED && state.selectedSsid != null) act(HotspotAction.Choose(state.selectedSsid!!))
            else act(HotspotAction.Search)
        },
        coordinator::checkCurrent,
        coordinator::cancelConnection,
    )
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content(state, actions)
        page?.let { current ->
            ModalBottomSheet({ page = null; ssid = "" }, sheetState = sheet, containerColor = Color.White) {
                StationaryKeyboardDialog()
                val modifier = Modifier.fillMaxHeight(.92f)
                when (current) {
                    HotspotSheet.MANUAL -> HotspotManualContent(
                        ssid,
                        { ssid = it },
                        { name -> close { act(HotspotAction.Choose(name)) } },
                        { close() },
                        modifier,
                        Build.VERSION.SDK_INT < 29,
                    )
                    HotspotSheet.SWITCH -> HotspotDeviceSwitcher(
                        state.knownSsids,
                        state.connectedSsid,
                        { name -> close { act(HotspotAction.Choose(name)) } },
                        { close { act(HotspotAction.Search) } },
                        { close { present(HotspotSheet.MANUAL) } },
                        { close() },
                        modifier,
                    )
                    // A scanned code carries its SSID, so Choose keeps both and apply connects
                    // with the full code.
                    HotspotSheet.SCAN -> ProjectorQrScanner(
                        { code -> close { act(HotspotAction.Choose(code.ssid, code)) } },
                        { close() },
                        modifier,
                        active,
                    )
                }
            }
        }
    }
}

/**
 * Checks visibility again because it is also reached from the permission result callback.
 */
private fun apply(
    coordinator: HotspotCoordinator,
    visible: Boolean,
    action: HotspotAction,
) {
    if (!visible) return
    when (action) {
        HotspotAction.Search -> coordinator.search()
        is HotspotAction.Choose -> {
            val code = action.code
            // A QR choice such as Choose(ssid, code) uses the code overload, while a manual or
            // switcher choice passes only the name.
            if (code != null) coordinator.choose(code) else coordinator.choose(action.ssid)
        }
    }
}

private fun settingsAction(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: HotspotUiState,
) {
    // LOCATION_OFF opens location settings, WIFI_OFF and SYSTEM_SETTINGS open Wi-Fi settings, and
    // any other access value opens this app's details page.
    val intent = when (state.access) {
        HotspotAccess.LOCATION_OFF -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        HotspotAccess.WIFI_OFF, HotspotAccess.SYSTEM_SETTINGS -> Intent(Settings.ACTION_WIFI_SETTINGS)
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    }
    // If no activity can handle the intent, launch throws; the failure becomes a long localized
    // toast instead of a crash.
    try {
        launcher.launch(intent)
    } catch (_: Exception) {
        Toast.makeText(context, localizeAppText(context.resources, "无法打开系统设置，请在手机设置中检查 Wi-Fi 和应用权限。"), Toast.LENGTH_LONG).show()
    }
}
