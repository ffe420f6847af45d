/*
 * Shows the device Wi-Fi setup flow as a bottom sheet driven by a DeviceWifiCoordinator.
 * Coordinator state is collected with lifecycle awareness, while the selected network, password,
 * LAN address, guide expansion and scanner visibility stay as local remembered state. With no
 * network selected the sheet shows the network list and actions; once one is picked it shows
 * password entry. While visible and at least STARTED it polls the coordinator, and otherwise
 * suspends it. A second sheet hosts a QR scanner whose parsed result fills the LAN address.
 */
package vip.artpanda.android.projector

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import vip.artpanda.android.ui.StationaryKeyboardDialog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectorDeviceWifiFeature(
    controller: DeviceWifiCoordinator,
    onClose: () -> Unit,
    onBluetooth: () -> Unit,
    onSwitchDevice: () -> Unit,
    onReconnect: () -> Unit,
    active: Boolean = true
) {
    val state by controller.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // This is false when the caller passes active = false or the lifecycle drops below STARTED,
    // and each change restarts the polling effect keyed on it.
    val foreground = active && lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    val focus = LocalFocusManager.current
    var selected by remember(controller) { mutableStateOf<DeviceWifiNetwork?>(null) }
    // Because this is keyed on the selected id, picking another network starts with an empty
    // password.
    var password by remember(controller, selected?.id) { mutableStateOf("") }
    // This is seeded once per controller; afterwards only a non-empty hint overwrites it, so an
    // empty hint keeps what the user typed.
    var lanAddress by remember(controller) { mutableStateOf(state.lanAddressHint) }
    var guide by remember(controller) { mutableStateOf(false) }
    var scanner by remember(controller) { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scannerSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The password is cleared and the coordinator cancelled before the caller's onClose runs.
    fun close() {
        password = ""
        focus.clearFocus()
        controller.cancel()
        onClose()
    }

    // This returns to the network list, and refreshes only when the hotspot does not need a
    // reconnect.
    fun back() {
        password = ""
        focus.clearFocus()
        selected = null
        if (!state.hotspot.needsReconnect) {
            controller.refresh()
        }
    }

    // This does nothing while a configuration is in progress, so switching device, reconnecting or
    // opening Bluetooth cannot interrupt it.
    fun leave(action: () -> Unit) {
        if (state.phase.configuring) return
        password = ""
        controller.cancel()
        action()
        onClose()
    }

    // System back closes the scanner first, then leaves password entry, and only then closes the
    // sheet.
    BackHandler {
        when {
            scanner -> scanner = false
            selected != null -> back()
            else -> close()
        }
    }
    // Leaving composition or replacing the controller cancels any coordinator work.
    DisposableEffect(controller) {
        onDispose { controller.cancel() }
    }
    // In the foreground, the list screen refreshes at once, then observeOnce runs every 3 seconds,
    // first at 3 s, then 6 s and so on. The loop ends only when a key change cancels this effect.
    LaunchedEffect(controller, foreground) {
        if (!foreground) {
            password = ""
            controller.suspend()
        } else {
            if (selected == null) controller.refresh()
            // Poll the device every 3 seconds while visible.
            delay(3_000)
            while (true) {
                controller.observeOnce()
                delay(3_000)
            }
        }
    }
    // A needed reconnect outside configuration forces the list view with the guide expanded and
    // the password dropped.
    LaunchedEffect(state.hotspot, state.phase.configuring) {
        if (state.hotspot.needsReconnect && !state.phase.configuring) {
            password = ""
            selected = null
            guide = true
        }
    }
    // A null pendingSsid leaves the guide as it is.
    LaunchedEffect(state.pendingSsid) {
        if (state.pendingSsid != null) guide = true
    }
    LaunchedEffect(state.lanAddressHint) {
        if (state.lanAddressHint.isNotEmpty()) lanAddress = state.lanAddressHint
    }

    ModalBottomSheet(
        onDismissRequest = ::close,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        StationaryKeyboardDialog()
        // Both screens take 96% of the available height.
        val sheetHeight = Modifier.fillMaxHeight(0.96f)
        val network = selected
        if (network == null) {
            ProjectorDeviceWifiContent(
                state = state,
                lanAddressInput = lanAddress,
                onLanAddressChanged = { lanAddress = it },
                guideExpanded = guide,
                onGuideExpandedChanged = { guide = it },
                actions = DeviceWifiActions(
                    close = ::close,
                    refresh = { controller.refresh() },
                    select = { selected = it },
                    switchDevice = { leave(onSwitchDevice) },
                    reconnect = { leave(onReconnect) },
                    bluetooth = { leave(onBluetooth) },
                    scan = { scanner = true },
                    verify = { controller.reconnectLan(lanAddress) },
                ),
                modifier = sheetHeight,
            )
        } else {
            ProjectorDeviceWifiPassword(
                state = state,
                network = network,
                password = password,
                onPasswordChanged = { password = it },
                onConnect = {
                    val credential = password
                    password = ""
                    focus.clearFocus()
                    controller.connect(network, credential)
                },
                onBack = ::back,
                onStop = controller::stopWaiting,
                modifier = sheetHeight,
            )
        }
    }

    // The scanner sheet is only composed while scanner is true, and it is stacked over the main
    // sheet.
    if (scanner) {
        ModalBottomSheet(
            onDismissRequest = { scanner = false },
            sheetState = scannerSheetState,
            containerColor = Color.White
        ) {
            ProjectorRawQrScanner(
                onPayload = { raw ->
                    val extracted = DeviceWifiQrAddress.parse(raw)
                    if (extracted == null) {
                        "请扫描设备的 Wi-Fi 网页二维码，不是热点联网二维码。"
                    } else {
                        lanAddress = extracted
                        scanner = false
                        null
                    }
                },
                onCancel = { scanner = false },
                modifier = Modifier.fillMaxHeight(0.96f),
                active = foreground,
            )
        }
    }
}
