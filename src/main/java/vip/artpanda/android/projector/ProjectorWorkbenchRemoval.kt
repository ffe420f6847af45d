/*
 * Shows the projector workbench with removal handled by a controller. The host builds a removal
 * context from UI and lifecycle state and sends it to the controller, then overlays the
 * controller's deleting name and progress on the UI. It routes remove requests to the controller
 * and shows its prompt or error dialogs. A pending prompt always takes precedence over an error,
 * and the controller's presentation is stopped when the host is disposed.
 */
package vip.artpanda.android.projector

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vip.artpanda.android.R
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText

@Composable
internal fun WorkbenchRemovalAlerts(
    state: WorkbenchRemovalState,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    onDismissError: () -> Unit,
) {
    // Reading the prompt into a local makes the confirm lambda capture a non-null prompt, so
    // onConfirm gets the id of the prompt shown in this composition.
    val prompt = state.prompt
    if (prompt != null) {
        IosAlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                TextButton(
                    onClick = { onConfirm(prompt.id) },
                    modifier = Modifier.testTag("projector.delete.confirm"),
                    content = ComposableSingletonsProjectorWorkbenchRemoval.deleteDeviceButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.testTag("projector.delete.cancel"),
                    content = ComposableSingletonsProjectorWorkbenchRemoval.cancelButton,
                )
            },
            text = ComposableSingletonsProjectorWorkbenchRemoval.deleteConfirmationText,
            containerColor = Color.White,
        )
    } else if (state.error != null) {
        // An error is only shown while no removal prompt is pending.
        IosAlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = {
                TextButton(onClick = onDismissError, content = ComposableSingletonsProjectorWorkbenchRemoval.okButton)
            },
            title = ComposableSingletonsProjectorWorkbenchRemoval.cannotDeleteDeviceText,
            text = { LocalizedText(state.error) },
            containerColor = Color.White,
        )
    }
}

@Composable
internal fun ProjectorWorkbenchRemovalHost(
    accountSession: String,
    ui: WorkbenchUiState,
    controller: WorkbenchRemovalController,
    actions: WorkbenchActions,
    modifier: Modifier = Modifier,
    pageActive: Boolean = true,
    showAlerts: Boolean = true,
) {
    val removal by controller.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Foreground is true only when the page is active and the lifecycle is at least RESUMED; an
    // active page in a paused activity gives false.
    val foreground = pageActive && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    var menuExpanded by remember { mutableStateOf(false) }
    // The effect restarts whenever any key changes, so the controller always holds a context that
    // matches the current keys.
    LaunchedEffect(
        controller,
        accountSession,
        ui.devices,
        ui.selectedName,
        ui.hasBle,
        foreground,
        ui.busy,
        ui.power.working,
    ) {
        // Both the workbench's busy flag and a running power operation count as local busyness.
        controller.update(
            WorkbenchRemovalContext(
                accountSession = accountSession,
                devices = ui.devices,
                selectedName = ui.selectedName,
                hasBle = ui.hasBle,
                foreground = foreground,
                blocked = ui.busy || ui.power.working,
            ),
        )
        // Leaving the foreground closes the device menu, so it is closed when the page
        // comes back.
        if (!foreground) menuExpanded = false
    }
    // Keyed on the controller, so stopPresentation runs when the host leaves composition or a
    // different controller is passed.
    DisposableEffect(controller) {
        onDispose {
            controller.stopPresentation()
        }
    }
    // When a removal becomes busy, an open device menu is closed.
    LaunchedEffect(removal.busy) {
        if (removal.busy) menuExpanded = false
    }
    // Deleting name and progress always come from the removal state and override the values in ui;
    // the name is null while nothing is being deleted.
    val effectiveUi = ui.copy(
        deletingName = removal.deleting?.name,
        deleteProgress = removal.progress,
    )
    ProjectorWorkbenchContent(
        state = effectiveUi,
        actions = actions.copy(requestDelete = { controller.request(it) }),
        modifier = modifier,
        menuExpanded = menuExpanded,
        onMenuExpanded = { menuExpanded = it },
    )
    // With showAlerts false, the content and controller wiring still run but no dialogs are shown.
    if (showAlerts) {
        WorkbenchRemovalAlerts(
            state = removal,
            onConfirm = controller::confirm,
            onCancel = controller::dismissPrompt,
            onDismissError = controller::dismissError,
        )
    }
}
