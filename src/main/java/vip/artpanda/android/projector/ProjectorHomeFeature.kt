/*
 * Builds the projector home screen from many view-model flows, each collected as lifecycle-aware
 * state, and works out from them whether overlays or dialogs are open. Whenever any relevant input
 * changes, it pushes a combined snapshot to model.homeRuntime. The UI is nested as device setup,
 * then network feature, then workbench action host, then home screen. A power control page and a
 * phone Wi-Fi prompt are drawn over that stack in the same Box. Local flags such as the settings
 * sheet id, screen mirroring, the power page and opening projection are remembered per model, so
 * they reset when the model changes.
 */
package vip.artpanda.android.projector

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.launch
import vip.artpanda.android.ui.localizeAppText

/**
 * The caller learns about navigation blocking through onBlocksNavigation; bottomInset is passed
 * unchanged to the home screen.
 */
@Composable
internal fun ProjectorHomeFeature(
    model: DeviceViewModel,
    onProject: (ProjectorHomeProjection) -> Unit,
    onExpired: () -> Unit,
    active: Boolean = true,
    onBlocksNavigation: (Boolean) -> Unit = {},
    bottomInset: Dp = 0.dp,
) {
    val state by model.homeState.collectAsStateWithLifecycle()
    val coordinator by model.coordinator.state.collectAsStateWithLifecycle()
    val power by model.coordinator.power.state.collectAsStateWithLifecycle()
    val firmwareChecksBlocked by model.coordinator.firmwareCheckBlocked.collectAsStateWithLifecycle()
    val history by model.homeHistory.state.collectAsStateWithLifecycle()
    val reconnectPlan by model.savedReconnect.state.collectAsStateWithLifecycle()
    val wifiRecovery by model.savedWifiRecovery.state.collectAsStateWithLifecycle()
    val phoneWifiHint by model.needsPhoneWifi.collectAsStateWithLifecycle()
    val automaticPlan by model.automaticWifiPlan.collectAsStateWithLifecycle()
    val lan by model.lanConnection.state.collectAsStateWithLifecycle()
    val settingsReady by model.settingsRoute.collectAsStateWithLifecycle()
    val wifi by model.wifi.page.collectAsStateWithLifecycle()
    val deviceWifi by model.deviceWifi.collectAsStateWithLifecycle()
    val keyPairing by model.addition.state.collectAsStateWithLifecycle()
    val removal by model.workbenchRemoval.state.collectAsStateWithLifecycle()
    val interaction by model.workbenchInteractions.state.collectAsStateWithLifecycle()
    val workbenchMode by model.workbenchProjectionMode.state.collectAsStateWithLifecycle()
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Visible only while the caller marks the page active and the lifecycle is RESUMED; when the
    // app is backgrounded and the lifecycle drops to STARTED, the runtime receives foreground =
    // false.
    val visible = active && lifecycle.isAtLeast(Lifecycle.State.RESUMED)
    // Holds the settings sheet id reported by onSettingsPresentation; null means no sheet is open.
    var manage by remember(model) { mutableStateOf<String?>(null) }
    var screenMirror by remember(model) { mutableStateOf(false) }
    // Kept as a State object, not only a delegated var, so ProjectorHomeDisposable can be given
    // the same holder.
    val powerPageState = remember(model) { mutableStateOf<ProjectorPowerControlController?>(null) }
    var powerPage by powerPageState
    // True while any full-screen flow is open: search, the Wi-Fi page, device Wi-Fi, key pairing,
    // screen mirroring or the power page; dialogVisible also counts a blocked firmware check.
    val leaveBlocked = coordinator.searchVisible ||
        wifi != WifiPage.CLOSED ||
        deviceWifi != null ||
        keyPairing.presented ||
        screenMirror ||
        powerPage != null
    val dialogVisible = firmwareChecksBlocked || leaveBlocked
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // rememberUpdatedState lets effects and launched coroutines call the latest callbacks without
    // restarting when the caller passes new lambdas.
    val currentProject = rememberUpdatedState(onProject)
    val currentBlocksNavigation = rememberUpdatedState(onBlocksNavigation)
    val openingProjectionState = remember(model) { mutableStateOf(false) }
    var openingProjection by openingProjectionState
    // Forced false when the page is inactive, so an inactive page never blocks navigation even
    // with overlays still open.
    val overlayBlocksNavigation = active && (leaveBlocked || manage != null || interaction.presented ||
        interaction.afterDismissal != null || removal.busy || removal.prompt != null ||
        state.workbench.network.prompt != null || openingProjection ||
        workbenchMode.presented || workbenchMode.switching)

    // Keyed on the boolean, so the caller is notified once at first composition and then only when
    // the value flips.
    LaunchedEffect(overlayBlocksNavigation) {
        currentBlocksNavigation.value(overlayBlocksNavigation)
    }
    // Restarts whenever any key changes and sends a fresh snapshot; blocked is true while a dialog
    // is shown or a removal is busy.
    LaunchedEffect(state, visible, dialogVisible, removal.busy, manage, power.context, history, reconnectPlan, automaticPlan, lan) {
        model.homeRuntime.update(
            ProjectorHomeRuntimeInput(
                accountSession = model.accountSessionId,
                ui = state,
                foreground = visible,
                blocked = dialogVisible || removal.busy,
                sheetId = manage,
                powerContext = power.context,
                history = history,
                reconnect = reconnectPlan,
                savedPlan = automaticPlan,
                lan = lan,
            ),
        )
    }
    // Runs again only when the model instance changes; cleanup is handled by the object returned
    // from ProjectorHomeDisposable, which receives the power page holder and the latest navigation
    // callback.
    DisposableEffect(model) {
        ProjectorHomeDisposable(model, powerPageState, currentBlocksNavigation)
    }

    // settingsReady takes precedence over lan.ready; when both are null nothing is accepted, and a
    // failed save shows the toast from reportSaveFailure.
    LaunchedEffect(lan.ready, settingsReady) {
        (settingsReady ?: lan.ready)?.let { model.acceptVerifiedLan(it) { reportSaveFailure(context) } }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Setup is deactivated while the power page is open, so it does not act underneath the
        // power control overlay.
        ProjectorDeviceSetupFeature(
            model = model,
            onReady = { connection ->
                scope.launch { completeWifiSetupAction(model, connection, context) }
            },
            onExpired = onExpired,
            active = active && powerPage == null,
        ) { openWifi ->
            ProjectorNetworkFeature(
                model = model,
                onOpenWifi = openWifi,
                active = active,
                onScreenMirrorChanged = { screenMirror = it },
            ) { _, hotspot, _, _ ->
                val startWhenModeIdle = {
                    if (!workbenchMode.switching && !workbenchMode.presented) openWifi()
                }
                // power and settings are no-ops here; the power page is opened through the home
                // screen's onPower instead.
                val deviceActions = WorkbenchActions(
                    add = startWhenModeIdle,
                    requestSwitch = model::chooseWorkbenchDevice,
                    requestDelete = { model.workbenchRemoval.request(it) },
                    power = {},
                    settings = {},
                    primary = {
                        if (!openingProjection) {
                            // Setting the flag before launching makes a second tap ignored until
                            // the first preparation finishes.
                            openingProjection = true
                            // prepareHomeProjectionAction resets the flag in finally, so a thrown
                            // error or a cancelled scope never leaves projection locked. A null
                            // result from prepareHomeProjection simply skips onProject.
                            scope.launch {
                                prepareHomeProjectionAction(model, currentProject, context, openingProjectionState)
                            }
                        }
                    },
                    notice = {
                        // Try the saved BLE recovery first, then saved reconnect, LAN, and finally the hotspot.
                        when {
                            // Each branch reads the flows' current .value at click time rather
                            // than the collected snapshot, so a tap acts on the latest state.
                            state.workbench.hasBle && !wifiRecovery.busy -> model.savedWifiRecovery.retry()
                            model.coordinator.savedReconnectPlan.value != null ->
                                model.chooseWorkbenchDevice(model.coordinator.savedReconnectPlan.value!!.displayName)
                            // A LAN verification already in progress is cancelled instead of being
                            // restarted.
                            model.lanConnection.state.value.phase == LanConnectionPhase.VERIFYING ->
                                model.lanConnection.cancel()
                            model.hotspot.state.value.connectedSsid != null ->
                                model.verifyHotspot(model.hotspot.state.value.connectedSsid!!)
                            // A busy hotspot attempt is cancelled; only an idle one falls through
                            // to hotspot.primary().
                            model.hotspot.state.value.busy -> hotspot.cancel()
                            else -> hotspot.primary()
                        }
                    },
                )
                ProjectorWorkbenchActionHost(
                    model = model,
                    ui = state.workbench,
                    actions = deviceActions,
                    pageActive = active,
                    blocked = dialogVisible,
                    onConfigure = model::openWorkbenchDevice,
                    onSettingsPresentation = { manage = it },
                ) { workbench ->
                    ProjectorHomeScreen(
                        state = state,
                        onAdd = startWhenModeIdle,
                        hotspotActions = hotspot,
                        onReload = model.homeHistory::reload,
                        modifier = Modifier.safeDrawingPadding(),
                        onPower = {
                            if (powerPage == null &&
                                !dialogVisible &&
                                !workbenchMode.switching &&
                                !workbenchMode.presented
                            ) {
                                // Only one controller is created at a time, and none while a
                                // dialog is shown or the projection mode is switching or
                                // presented.
                                powerPage = model.createPowerControl()
                            }
                        },
                        bottomInset = bottomInset,
                    ) { workbench() }
                }
            }
        }

        // Copied to a local so the close lambda refers to the controller it was built for; the
        // identity check keeps a newer page, opened before the close ran, from being cleared.
        val currentPower = powerPage
        if (currentPower != null) {
            ProjectorPowerControlFeature(
                controller = currentPower,
                onClose = {
                    model.closePowerControl(currentPower)
                    if (powerPage === currentPower) powerPage = null
                },
                onExpired = onExpired,
                active = active,
            )
        }
        // The prompt appears only when the page is visible and no Wi-Fi page, device Wi-Fi flow,
        // power page, settings sheet or removal is active, and either the model hint or Wi-Fi
        // recovery reports that phone Wi-Fi is needed.
        if (
            visible &&
            wifi == WifiPage.CLOSED &&
            deviceWifi == null &&
            powerPage == null &&
            manage == null &&
            !removal.busy &&
            (phoneWifiHint || wifiRecovery.needsPhoneWifi)
        ) {
            ProjectorPhoneWifiPrompt(model::dismissPhoneWifiPrompt)
        }
    }
}

/**
 * Passes the fixed message through localizeAppText with the context's resources and shows it as a
 * long toast; called when accepting a verified LAN connection fails to save.
 */
internal fun reportSaveFailure(context: Context) {
    Toast.makeText(context, localizeAppText(context.resources, "无法保存设备记录，请重试。"), Toast.LENGTH_LONG).show()
}
