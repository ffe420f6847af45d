/*
 * Composes the projector setup flow from one DeviceViewModel: a Bluetooth feature that receives an
 * opener for adding devices, a Wi-Fi onboarding sheet and a device addition sheet. The view
 * model's Wi-Fi page tells the Bluetooth feature whether Wi-Fi is closed. Finishing Wi-Fi closes
 * the addition sheet, ends the device search and then passes the connection to onReady.
 * ProjectorWifiFeature collects the controller's flows and reports foreground status tied to the
 * lifecycle. It asks for location permission once per controller, or sends the user to system
 * settings, and reloads phone Wi-Fi on return only if the entry page is still showing.
 */
package vip.artpanda.android.projector

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizeAppText

// Hosts the Bluetooth, Wi-Fi and device addition flows of the projector setup.
@Composable
internal fun ProjectorDeviceSetupFeature(
    model: DeviceViewModel,
    onReady: (ProjectorNetworkConnection) -> Unit,
    onExpired: () -> Unit,
    active: Boolean = true,
    content: @Composable ((() -> Unit) -> Unit),
) {
    // Collected as state so that wifiClosed is recomputed whenever the Wi-Fi page changes.
    val wifiPage by model.wifi.page.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize()) {
        val devices = model.coordinator
        val savedWifiRecovery = model.savedWifiRecovery
        // Remembering by model keeps one lambda instance across recompositions until the model
        // changes.
        val openWifi = remember(model) { { model.wifi.open(); Unit } }
        val wifiClosed = wifiPage == WifiPage.CLOSED
        // The order is fixed: the addition sheet closes and the search finishes before the
        // connection reaches onReady.
        val completeWifi = remember(model, onReady) { { connection: ProjectorNetworkConnection ->
            model.addition.close(); model.finishDeviceSearch(); onReady(connection)
        } }
        // This cleanup lambda repeats the first two steps of completeWifi but never calls onReady.
        ProjectorBluetoothFeature(devices, savedWifiRecovery, openWifi, active, wifiClosed, onExpired, {
            model.addition.close(); model.finishDeviceSearch()
        }) { start ->
            // With a connected projector the addition sheet opens, otherwise a new search starts.
            val openAddition = remember(model, start) { {
                val current = model.coordinator.liveConnection.value
                // The comparison with true treats a missing connection, link or connected value as
                // not connected, so a new search starts.
                if (current?.link?.connected?.value == true) model.addition.open()
                else { model.newDeviceSearchRequested(); start() }
                // The trailing Unit makes the lambda match the () -> Unit that content expects,
                // whichever branch runs.
                Unit
            } }
            content(openAddition)
        }
        ProjectorWifiFeature(model.wifi, model.coordinator, completeWifi, active)
        ProjectorDeviceAdditionFeature(model.addition, active, onExpired)
    }
}

@Composable
internal fun ProjectorWifiFeature(
    controller: WifiOnboardingController,
    devices: DeviceCoordinator,
    onReady: (ProjectorNetworkConnection) -> Unit,
    active: Boolean = true,
) {
    val page by controller.page.collectAsStateWithLifecycle()
    val form by controller.form.state.collectAsStateWithLifecycle()
    val nearby by controller.discovery.state.collectAsStateWithLifecycle()
    val providerResult by controller.result.collectAsStateWithLifecycle()
    val phoneWifi by controller.phone.state.collectAsStateWithLifecycle()
    val power by devices.power.state.collectAsStateWithLifecycle()
    val completionError by controller.completionError.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // The controller counts as foreground only while active and at least started.
    val controllerActive = active && lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on controller, so a new controller resets this one-shot permission request flag.
    var locationPermissionRequested by remember(controller) { mutableStateOf(false) }
    // Holds the access state that opened the settings dialog; null means no dialog is shown.
    var settingsPrompt by remember(controller) { mutableStateOf<PhoneWifiAccess?>(null) }
    // The grant result itself is ignored; phone Wi-Fi is reloaded only if the user is still on the
    // entry page.
    val permissionRequester = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (controller.page.value == WifiPage.ENTRY) controller.phone.load()
    }
    val settingsRequester = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (controller.page.value == WifiPage.ENTRY) controller.phone.load()
    }
    // When the key changes, onDispose first sets foreground to false and the effect then applies
    // the new value; leaving composition leaves it false.
    DisposableEffect(controller, controllerActive) { controller.setForeground(controllerActive); onDispose { controller.setForeground(false) } }

    LaunchedEffect(page, form.step, controllerActive, phoneWifi.access) {
        // The flag is set before launching, so the request fires at most once per controller even
        // when the effect re-runs on later key changes.
        if (page == WifiPage.ENTRY && form.step == WifiEntryStep.NETWORKS && controllerActive && !locationPermissionRequested && phoneWifi.access == PhoneWifiAccess.PERMISSION_REQUIRED) {
            locationPermissionRequested = true
            permissionRequester.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }
    // Dropping the prompt on close keeps an old dialog from reappearing when the sheet is opened
    // again.
    LaunchedEffect(page) { if (page == WifiPage.CLOSED) settingsPrompt = null }
    // Keyed on the error value, so the same error that stays in place shows one toast; null shows
    // nothing.
    LaunchedEffect(completionError) { completionError?.let { Toast.makeText(context, localizeAppText(context.resources, it), Toast.LENGTH_LONG).show() } }

    val close = remember(controller) { controller::close }
    // Sheet height fraction: 0.75 on the password step, otherwise 49/71, about 0.69.
    if (page != WifiPage.CLOSED) ProjectorWifiSheet(close, if (page == WifiPage.ENTRY && form.step == WifiEntryStep.PASSWORD) 0.75f else 49f / 71f) {
        // The phone Wi-Fi callback reloads when access is READY and otherwise stores the access
        // state to open the settings dialog; choosing another device closes Wi-Fi first.
        if (page == WifiPage.ENTRY) ProjectorWifiEntry(
            nearby, form, phoneWifi, power,
            controller::rescan, close, controller::back,
            { if (phoneWifi.access == PhoneWifiAccess.READY) { controller.phone.load() } else { settingsPrompt = phoneWifi.access } },
            { controller.close(); devices.chooseAnother() },
            controller::select, controller::other,
            controller.form::editSsid, controller.form::editPassword,
            { controller.form.toggleSecurity(nearby.supportsR4) },
            controller::back,
            { controller.join() },
        )
        else ProjectorWifiConnection(providerResult, close, {
            // Only the READY phase completes the flow; every other phase retries provisioning.
            if (providerResult.phase == WifiProvisionPhase.READY) complete(scope, controller, onReady) else controller.retry()
        }, controller::reenter)
    }

    // Title and text depend on the access case: LOCATION_OFF opens location source settings, and
    // every other case opens this app's details page through a package URI.
    settingsPrompt?.let { access ->
        IosAlertDialog(onDismissRequest = { settingsPrompt = null },
            confirmButton = { TextButton(onClick = {
                settingsPrompt = null
                val intent = if (access == PhoneWifiAccess.LOCATION_OFF) Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                try { settingsRequester.launch(intent) } catch (_: Exception) {
                    // A launch that throws, for example when no activity handles the intent, is
                    // caught and reported with a long toast instead.
                    Toast.makeText(context, localizeAppText(context.resources, "无法打开系统设置，请在手机设置中检查定位和应用权限。"), Toast.LENGTH_LONG).show()
                }
            }) { LocalizedText("去设置") } },
            dismissButton = { TextButton(onClick = { settingsPrompt = null }) { LocalizedText("取消") } },
            title = { LocalizedText(when (access) { PhoneWifiAccess.LOCATION_OFF -> "开启系统定位"; PhoneWifiAccess.PRECISE_REQUIRED -> "开启精确位置"; else -> "允许读取当前 Wi-Fi" }) },
            text = { LocalizedText(if (access == PhoneWifiAccess.LOCATION_OFF) "请在手机设置中开启定位服务，返回后会自动读取 Wi-Fi 名称。" else "请在 Artpanda 的位置权限中允许使用期间访问，并开启精确位置，返回后会自动读取 Wi-Fi 名称。") })
    }
}

// Finishes provisioning and hands over the connection once one is returned.
private fun complete(scope: CoroutineScope, controller: WifiOnboardingController, onReady: (ProjectorNetworkConnection) -> Unit) {
    // The scope comes from rememberCoroutineScope, so the work is cancelled if the composable
    // leaves composition; a null result means onReady is not called.
    scope.launch { controller.finish()?.let(onReady) }
}
