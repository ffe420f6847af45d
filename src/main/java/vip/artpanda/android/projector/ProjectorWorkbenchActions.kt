/*
 * Wires the projector workbench's buttons, sheets and dialogs to the view model's controllers in
 * Compose. It collects state flows from the connection interaction, power, removal,
 * projection-mode and settings controllers and pushes fresh inputs into them through launched
 * effects. Each controller's blocked flag is built from the others' presentation and busy state,
 * so a prompt or sheet from one suppresses actions in the rest. Pending dismissals are finished
 * one frame after they are observed. The connection, settings and projection-mode controllers stop
 * presenting when this composable leaves composition.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState

/**
 * The content slot receives the removal host as a composable, so a caller can wrap it; by default
 * it is simply invoked. onSettingsPresentation is given the id of the shown or dismissing settings
 * sheet, and null on disposal.
 */
@Composable
internal fun ProjectorWorkbenchActionHost(
    model: DeviceViewModel,
    ui: WorkbenchUiState,
    actions: WorkbenchActions,
    modifier: Modifier = Modifier,
    pageActive: Boolean = true,
    blocked: Boolean = false,
    onConfigure: (WorkbenchDevice) -> Unit = { model.configureWorkbenchWifi(it) },
    onSettingsPresentation: (String?) -> Unit = {},
    content: @Composable (@Composable () -> Unit) -> Unit = { it() },
) {
    val connectionController = model.workbenchInteractions
    val interactionState by connectionController.state.collectAsStateWithLifecycle()
    val powerState by model.workbenchPower.state.collectAsStateWithLifecycle()
    val removalState by model.workbenchRemoval.state.collectAsStateWithLifecycle()
    val modeController = model.workbenchProjectionMode
    val modeRuntime by modeController.state.collectAsStateWithLifecycle()
    val powerRuntime by model.coordinator.power.state.collectAsStateWithLifecycle()
    // The settings controller is remembered once per model, so it reads these holders to call the
    // latest callbacks rather than the ones from the first composition.
    val configureInterface = rememberUpdatedState(onConfigure)
    val settingsPresentationInterface = rememberUpdatedState(onSettingsPresentation)
    // Keyed on model, so recompositions reuse the same controller and a different model gets a new
    // one.
    val settingsController = remember(model) {
        WorkbenchSettingsController(
            session = model.accountSessionId,
            currentAccount = model::ownsCurrentAccount,
            onConfigure = { configureInterface.value(it) },
            onDisconnect = model::disconnectWorkbenchDevice,
            onDelete = { model.workbenchRemoval.request(it.name, true) },
        )
    }
    val settingsState by settingsController.state.collectAsStateWithLifecycle()
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // The page counts as visible only when the caller marks it active and the lifecycle is at
    // least RESUMED, so pausing the screen also reports it as background.
    val pageVisible = pageActive && lifecycle.isAtLeast(Lifecycle.State.RESUMED)
    val modeBlocked = modeRuntime.presented || modeRuntime.switching
    // Reruns whenever any listed value changes. The two inputs differ only in that the connection
    // controller is also blocked while the settings sheet is presented.
    LaunchedEffect(
        model.accountSessionId, ui, powerRuntime.context, pageVisible, blocked,
        settingsState.presented, removalState.busy, modeBlocked,
    ) {
        connectionController.update(
            WorkbenchInteractionInput(
                accountSession = model.accountSessionId,
                ui = ui,
                powerContext = powerRuntime.context,
                foreground = pageVisible,
                blocked = blocked || settingsState.presented || removalState.busy || modeBlocked,
            ),
        )
        settingsController.update(
            WorkbenchSettingsInput(
                accountSession = model.accountSessionId,
                ui = ui,
                foreground = pageVisible,
                blocked = blocked || removalState.busy || modeBlocked,
            ),
        )
    }
    val selectedName = ui.selectedName
    // Prefers the selected device's own deviceId and falls back to the one in its record identity;
    // it is null when nothing is selected.
    val deviceId = ui.selected?.deviceId ?: ui.selected?.record?.identity?.deviceId
    // The network proof reaches the mode context only when LAN is available; otherwise record is
    // null.
    val record = ui.network.proof.takeIf { ui.hasLan }
    // quiet is true only when no caller block, settings sheet, removal work or prompt, connection
    // prompt, power prompt, connection attempt, Bluetooth poll or network shutdown is active;
    // projection mode is blocked otherwise.
    val quiet = !blocked && !settingsState.presented && !removalState.busy &&
        removalState.prompt == null && !interactionState.presented &&
        powerState.prompt == null && !ui.connecting &&
        !ui.bluetoothPolling && !ui.network.shuttingDown
    val modeContext = WorkbenchProjectionModeContext(
        accountSession = model.accountSessionId,
        selectedName = selectedName,
        deviceId = deviceId,
        record = record,
        foreground = pageVisible,
        blocked = !quiet,
    )
    // The update restarts whenever modeContext is not equal to the previous one.
    LaunchedEffect(modeContext) { modeController.update(modeContext) }
    DisposableEffect(modeController) {
        onDispose { modeController.stopPresentation() }
    }
    // A runtime state computed for a different context, such as one from before the latest update
    // was applied, is replaced by a default state so mode UI from a stale selection is not shown.
    val modeState = modeRuntime.takeIf { it.context == modeContext }
        ?: WorkbenchProjectionModeState()
    DisposableEffect(connectionController) {
        onDispose { connectionController.stopPresentation() }
    }
    DisposableEffect(settingsController) {
        onDispose {
            settingsController.stopPresentation()
            settingsPresentationInterface.value(null)
        }
    }
    // Reports the open sheet's id, or the id of one being dismissed, to the caller. When a
    // dismissal is pending it waits one frame and then finishes it; if either id changes first,
    // the effect restarts and the wait is cancelled.
    LaunchedEffect(settingsState.sheet?.id, settingsState.afterDismissal?.id) {
        settingsPresentationInterface.value(
            settingsState.sheet?.id ?: settingsState.afterDismissal?.id,
        )
        settingsState.afterDismissal?.id?.let { id ->
            // Let one frame pass before finishing the dismissal.
            withFrameNanos { }
            settingsController.finishDismissal(id)
        }
    }
    // Connection prompts get the same one-frame deferral before their dismissal is finished.
    LaunchedEffect(interactionState.afterDismissal?.id) {
        interactionState.afterDismissal?.id?.let { id ->
            withFrameNanos { }
            connectionController.finishConnectionDismissal(id)
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content {
            ProjectorWorkbenchRemovalHost(
                accountSession = model.accountSessionId,
                ui = ui.copy(projectionMode = modeState),
                controller = model.workbenchRemoval,
                actions = actions.copy(
                    requestSwitch = { connectionController.requestSwitch(it) },
                    power = {
                        if (!interactionState.presented && powerState.prompt == null) {
                            if (ui.power.canShutDown) {
                                if (ui.hasLan) model.workbenchPower.requestShutdown() else {
                                    connectionController.explainWifiRequiredForShutdown()
                                }
                            } else {
                                connectionController.requestWake()
                            }
                        }
                    },
                    settings = {
                        if (!interactionState.presented && powerState.prompt == null) {
                            settingsController.open()
                        }
                    },
                    primary = {
                        if (powerState.prompt == null) {
                            // Blocked only by a power prompt; the current onConfigure is read at
                            // click time and passed as configureWifi.
                            connectionController.performPrimary(
                                displayed = ui,
                                configureWifi = configureInterface.value,
                                project = actions.primary,
                                rereadWifi = { model.savedWifiRecovery.retry() },
                            )
                        }
                    },
                    projectionMode = { modeController.request() },
                    confirmProjectionMode = { modeController.confirm(it) },
                    cancelProjectionMode = CancelPromptAction(modeController),
                    refreshProjectionMode = RefreshAction(modeController),
                    dismissProjectionModeNotice = DismissNoticeAction(modeController),
                    rereadWifi = { model.savedWifiRecovery.retry() },
                ),
                modifier = Modifier,
                pageActive = pageActive && !blocked,
                showAlerts = false,
            )
        }
        ProjectorWorkbenchSettingsSheet(
            state = settingsState,
            onClose = settingsController::dismiss,
            onConfigure = settingsController::configure,
            onDisconnect = settingsController::disconnect,
            onDelete = settingsController::delete,
        )
    }
    WorkbenchRemovalAlerts(
        state = removalState,
        onConfirm = { operationId ->
            if (removalState.prompt?.id == operationId) settingsController.dismiss()
            model.workbenchRemoval.confirm(operationId)
        },
        onCancel = model.workbenchRemoval::dismissPrompt,
        onDismissError = model.workbenchRemoval::dismissError,
    )
    WorkbenchActionDialogs(
        interaction = interactionState,
        power = powerState,
        onConnect = { connectionController.confirmConnection(it) },
        onSwitch = { connectionController.confirmSwitch(it) },
        onWake = { connectionController.confirmWake(it) },
        onShutdown = { model.workbenchPower.confirmShutdown(it) },
        onDismiss = connectionController::dismiss,
        onDismissShutdown = model.workbenchPower::dismissPrompt,
        onDismissPowerError = model.workbenchPower::dismissMessage,
    )
}
