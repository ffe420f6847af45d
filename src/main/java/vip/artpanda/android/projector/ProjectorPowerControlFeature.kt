/*
 * Hosts the projector power-control sheet by binding a controller's state and discovery flows to a
 * screen and a confirmation dialog. Visibility means the active flag plus a lifecycle of at least
 * RESUMED, and it is pushed to the controller through presentation. Missing Bluetooth permissions
 * are requested once per controller. Results from both the permission launcher and the settings
 * launcher lead back to retryDiscovery. Leaving composition turns presentation off and closes the
 * controller.
 */
package vip.artpanda.android.projector

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.*
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.ui.localizeAppText

@Composable
fun ProjectorPowerControlFeature(
    controller: ProjectorPowerControlController,
    onClose: () -> Unit,
    onExpired: () -> Unit,
    active: Boolean = true
) {
    val state by controller.state.collectAsStateWithLifecycle()
    val discovery by controller.discovery.state.collectAsStateWithLifecycle()
    val owner = LocalLifecycleOwner.current
    // False when the caller passes active = false, or when the lifecycle drops below RESUMED, for
    // example while another activity covers this one.
    val visible = active && owner.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
    val context = LocalContext.current
    val permissions = remember { BluetoothPermissions.required(Build.VERSION.SDK_INT).toTypedArray() }
    // Keyed on controller, so a new controller resets both flags and may ask for permissions
    // again.
    var permissionRequested by remember(controller) { mutableStateOf(false) }
    var permissionWaiting by remember(controller) { mutableStateOf(false) }
    // The grant results are ignored. The controller re-checks access itself when retryDiscovery
    // runs.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionWaiting = false
        controller.retryDiscovery()
    }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        controller.retryDiscovery()
    }

    // Each change of visible disposes the old effect first, so a true-to-false change calls
    // presentation(false) twice and a false-to-true change calls presentation(false) then
    // presentation(true).
    DisposableEffect(controller, visible) {
        controller.presentation(visible)
        onDispose { controller.presentation(false) }
    }
    // Keyed only on controller, so close runs only when the controller changes or the composable
    // leaves, not on visibility changes.
    DisposableEffect(controller) { onDispose { controller.close() } }
    LaunchedEffect(controller, visible, state.record, discovery.searchVisible) {
        // The permission request fires only when there is no record, search is shown, nothing was
        // requested yet for this controller, and at least one permission is not granted.
        if (visible && state.record == null && discovery.searchVisible && !permissionRequested &&
            permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        ) {
            permissionRequested = true
            permissionWaiting = true
            launcher.launch(permissions)
        }
    }
    LaunchedEffect(state.finished, state.accountExpired, discovery.accountExpired) {
        // Expiry from either source wins over finished: if finished and accountExpired are both
        // true, only onExpired runs.
        if (state.accountExpired || discovery.accountExpired) onExpired() else if (state.finished) onClose()
    }

    ProjectorWifiSheet(onClose = onClose, heightFraction = 0.96f) {
        ProjectorPowerControlScreen(
            state = state,
            discovery = discovery,
            actions = PowerControlActions(
                done = onClose,
                select = controller::select,
                retry = {
                    when (discovery.access) {
                        // Each access problem opens its own settings screen, and returning from it
                        // retries discovery through the settings launcher.
                        BluetoothAccess.PERMISSION_REQUIRED -> openSettings(
                            settings, context, Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                        BluetoothAccess.OFF -> openSettings(
                            settings, context, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        )
                        BluetoothAccess.LOCATION_OFF -> openSettings(
                            settings, context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        )
                        else -> controller.retryDiscovery()
                    }
                },
                read = controller::readStatus,
                choose = controller::chooseBluetooth,
                refresh = controller::refreshLan,
                identity = controller::retryIdentity,
                on = { controller.request(PowerControlAction.ON) },
                off = { controller.request(PowerControlAction.OFF) }
            ),
            waitingPermission = permissionWaiting,
            pinnedAddress = controller.pinnedAddress
        )
    }
    PowerControlConfirmation(state.prompt, controller::confirm, controller::dismissPrompt)
}

private fun openSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    intent: Intent
) {
    // If the launch throws, a localized long toast is shown instead, and discovery is not retried
    // because the launcher callback never runs.
    try {
        launcher.launch(intent)
    } catch (_: Exception) {
        Toast.makeText(context, localizeAppText(context.resources, "无法打开系统设置，请在手机设置中检查蓝牙和应用权限。"), Toast.LENGTH_LONG).show()
    }
}
