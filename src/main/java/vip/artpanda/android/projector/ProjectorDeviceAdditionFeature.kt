/*
 * Drives the UI flow for adding a projector: it reads the addition controller's state and the
 * discovery state, shows the search sheet while browsing, and shows a failure alert. Bluetooth
 * permissions are requested at most once per session, and only while the screen is in the
 * foreground. Every return from the permission dialog or a system settings screen calls discovery
 * retry, so the scan re-checks access. The controller's presentation flag follows foreground
 * visibility and is cleared when the composable leaves.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.localizeAppText

/**
 * The sheet's settings action picks a system screen from the current access problem; any other
 * access value triggers a plain rescan.
 */
@Composable
internal fun ProjectorDeviceAdditionFeature(controller: DeviceAdditionController, active: Boolean, onExpired: () -> Unit) {
    val addition by controller.state.collectAsStateWithLifecycle(); val discoveryUi by controller.discovery.state.collectAsStateWithLifecycle()
    // Counts as foreground only when the caller marks it active and the lifecycle is at least
    // RESUMED, so a paused or inactive screen never prompts or presents.
    val lifecycleOwner = LocalLifecycleOwner.current; val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState(); val foreground = active && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val context = LocalContext.current; val permissions = remember { BluetoothPermissions.required(Build.VERSION.SDK_INT).toTypedArray() }
    // Both flags are keyed on the session id, so a new session resets them and allows one fresh
    // automatic prompt.
    val requested = remember(addition.session?.id) { mutableStateOf(false) }; val waitingForPermission = remember(addition.session?.id) { mutableStateOf(false) }
    // Retries whether or not the user granted anything, letting discovery re-evaluate access
    // itself.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { waitingForPermission.value = false; controller.discovery.retry() }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { controller.discovery.retry() }
    val selectedAddress = addition.session?.selectedAddress
    // Keying on selectedAddress restarts the effect when the selection changes: dispose sends
    // presentation(false), then presentation(foreground) is sent again.
    DisposableEffect(controller, foreground, selectedAddress) { controller.presentation(foreground); onDispose { controller.presentation(false) } }
    LaunchedEffect(addition.session?.id, foreground) {
        // With an empty permission array, any() is false and no prompt is launched.
        if (addition.browsing && foreground && !requested.value && permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            requested.value = true
            waitingForPermission.value = true
            permissionRequest.launch(permissions)
        }
    }
    // Fires once per change of the flag and calls onExpired only when it becomes true.
    LaunchedEffect(discoveryUi.accountExpired) { if (discoveryUi.accountExpired) onExpired() }
    // Returning here also hides the failure alert below, because it is only reached while
    // browsing.
    if (!addition.browsing) return
    // Route the user to the system screen that resolves the current Bluetooth access problem, otherwise rescan.
    ProjectorSearchSheet(discoveryUi, controller::close, controller::close, { when (discoveryUi.access) {
        BluetoothAccess.PERMISSION_REQUIRED -> openSettings(settings, context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        BluetoothAccess.OFF -> openSettings(settings, context, Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        BluetoothAccess.LOCATION_OFF -> openSettings(settings, context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        else -> controller.discovery.retry()
    } }, controller::select, {}, permissionRequesting = waitingForPermission.value)
    // Visibility follows selectionFailed, and dismissal goes back through the controller.
    DeviceAdditionFailureAlert(addition.selectionFailed, controller::dismissFailure)
}

@Composable
fun DeviceAdditionFailureAlert(visible: Boolean, onDismiss: () -> Unit) {
    // Emits nothing when hidden, so callers can compose it unconditionally.
    if (!visible) return
    IosAlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = onDismiss) { Text("确定") }
    }, title = { Text("添加失败") }, text = {
        Text("当前设备可能不支持联网绑定。")
    }, containerColor = Color.White)
}

/**
 * A launch that throws, for example when no activity handles the intent, falls back to a long
 * toast with a localized message instead of crashing.
 */
private fun openSettings(settings: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context, intent: Intent) {
    try { settings.launch(intent) } catch (_: Exception) { Toast.makeText(context, localizeAppText(context.resources, "无法打开系统设置，请在手机设置中检查蓝牙和应用权限。"), Toast.LENGTH_LONG).show() }
}
