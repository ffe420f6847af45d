/*
 * Wraps screen content with a Bluetooth search sheet for a projector, and drives permission
 * requests, system settings launches, power observation and Wi-Fi recovery from state flows of
 * DeviceCoordinator, its power controller and SavedWifiRecoveryController. Content gets a
 * startSearch callback that opens the search. Discovery runs only while the feature is active and
 * the lifecycle is resumed. Once a device is connected, the power context and the live peer
 * context must match before a Wi-Fi action is chosen. Deferred callbacks recheck live state
 * through currentWifiAction before acting.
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.ui.localizeAppText
import java.util.UUID

/**
 * Hidden when showBluetoothPage is false, the sheet's search state still exists, and content
 * always renders with startSearch.
 */
@Composable
@Suppress("LongParameterList")
internal fun ProjectorBluetoothFeature(
    coordinator: DeviceCoordinator,
    wifiRecovery: SavedWifiRecoveryController,
    onConfigureWiFi: () -> Unit,
    active: Boolean = true,
    showBluetoothPage: Boolean = true,
    onExpired: () -> Unit,
    onSearchClosed: () -> Unit = {},
    content: @Composable (() -> Unit) -> Unit
) {
    val state by coordinator.state.collectAsStateWithLifecycle()
    val powerState by coordinator.power.state.collectAsStateWithLifecycle()
    val peer by coordinator.liveConnection.collectAsStateWithLifecycle()
    val firmwareBlocked by coordinator.firmwareCheckBlocked.collectAsStateWithLifecycle()
    val recovery by wifiRecovery.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Lifecycle STARTED but not RESUMED gives false, so startSearch does nothing and discovery is
    // paused.
    val foreground = active && lifecycle.isAtLeast(Lifecycle.State.RESUMED)
    // Passed to the sheet as permissionRequesting; set when a request is launched and cleared on
    // its result or when the sheet closes.
    var waitingPermission by remember { mutableStateOf(false) }
    val permissions = remember {
        BluetoothPermissions.required(Build.VERSION.SDK_INT).toTypedArray()
    }
    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The grant map is ignored; the retry depends only on whether the sheet is still open,
        // read from coordinator.state.value so the latest value is used.
        waitingPermission = false
        if (coordinator.state.value.searchVisible) coordinator.retrySearch()
    }
    val settings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Returning from any settings screen retries the search, under the same open-sheet check
        // as the permission result.
        if (coordinator.state.value.searchVisible) coordinator.retrySearch()
    }
    // Keyed on foreground so the lambda never keeps a stale false or true from an earlier
    // composition.
    val startSearch = remember(
        foreground,
        coordinator,
        permissions,
        permissionRequest,
        context
    ) {
        {
            if (foreground) {
                coordinator.openSearch()
                // The search opens first, and a request is launched only if at least one required
                // permission is missing.
                if (permissions.any {
                        context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                    }
                ) {
                waitingPermission = true
                permissionRequest.launch(permissions)
            }
            }
        }
    }
    DisposableEffect(coordinator, foreground) {
        if (foreground) coordinator.resumeDiscovery() else coordinator.pauseDiscovery()
        // Runs before each re-run on key change as well as on leaving, so a foreground flip pauses
        // and then resumes.
        onDispose { coordinator.pauseDiscovery() }
    }
    // Stable id per coordinator, so the same key registers and later removes this observer.
    val observer = remember(coordinator) { UUID.randomUUID().toString() }
    val observePower = foreground &&
        state.searchVisible &&
        showBluetoothPage &&
        state.phase == DiscoveryPhase.CONNECTED
    DisposableEffect(coordinator, observePower, powerState.context) {
        if (observePower) {
            // With a null power context nothing is registered, but onDispose still removes the
            // observer.
            powerState.context?.let {
                coordinator.power.observe(observer, it, untilRunning = false, automaticallyOffer = true)
            }
        }
        onDispose { coordinator.power.removeObserver(observer) }
    }
    // Non-null only when firmware is not blocked and the peer's context equals the power context;
    // peer context A with power context B gives null.
    val connection = peer?.context?.takeIf {
        !firmwareBlocked && powerState.context == it
    }
    val wifiAction = recovery.actionAfterPower(connection)
    val action = powerState.action
    // The first value was taken at composition, so the check is repeated against live state before
    // onConfigureWiFi fires.
    LaunchedEffect(connection, wifiAction, action, foreground, state.searchVisible, showBluetoothPage) {
        if (wifiAction == ConnectionWifiAction.CONFIGURE &&
            currentWifiAction(
                coordinator,
                foreground,
                showBluetoothPage,
                connection,
                wifiRecovery
            ) == ConnectionWifiAction.CONFIGURE
        ) {
            onConfigureWiFi()
        }
    }
    // Re-runs on each change of the flag; only a true value calls onExpired.
    LaunchedEffect(state.accountExpired) {
        if (state.accountExpired) onExpired()
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn before the sheet so the sheet sits above it in the Box.
        content(startSearch)
        if (state.searchVisible && showBluetoothPage) {
            val close = remember(coordinator, onSearchClosed) {
                {
                    waitingPermission = false
                    coordinator.closeSearch()
                    onSearchClosed()
                }
            }
            // state is read through its delegate when the lambda runs, so the current access value
            // is used although state is not a key.
            val settingsAction = remember(settings, context, coordinator) {
                {
                    when (state.access) {
                        BluetoothAccess.PERMISSION_REQUIRED -> launchSettings(
                            settings,
                            context,
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                        BluetoothAccess.OFF -> launchSettings(
                            settings,
                            context,
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        )
                        BluetoothAccess.LOCATION_OFF -> launchSettings(
                            settings,
                            context,
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        )
                        else ->
                            if (state.target != null) coordinator.retryConnection()
                            else coordinator.retrySearch()
                    }
                }
            }
            ProjectorSearchSheet(
                scan = state,
                onClose = close,
                onIgnoreDirect = coordinator::chooseAnother,
                onSettings = settingsAction,
                onSelect = coordinator::connect,
                connectedContent = { device ->
                    val routeReady = recovery.route?.takeIf {
                        wifiAction == ConnectionWifiAction.ENTER_WORKBENCH &&
                            powerState.action == ConnectionCardAction.CONTINUE &&
                            it.device.address == device.address
                    }
                    if (routeReady != null) {
                        val enterWorkbench = remember(
                            coordinator,
                            foreground,
                            showBluetoothPage,
                            connection,
                                wifiRecovery,
                                onSearchClosed,
                                routeReady
                        ) {
                            {
                                // Both the action and the route identity must still match, so a
                                // route replaced since composition does not close the search.
                                if (currentWifiAction(
                                        coordinator,
                                        foreground,
                                        showBluetoothPage,
                                        connection,
                                        wifiRecovery
                                    ) == ConnectionWifiAction.ENTER_WORKBENCH &&
                                    wifiRecovery.state.value.route == routeReady
                                ) {
                                    coordinator.closeSearch()
                                    onSearchClosed()
                                }
                            }
                        }
                        ProjectorWifiSuccess(this, routeReady, enterWorkbench)
                    } else {
                        // Hides a recovery message that belongs to a different connection context.
                        val message = recovery.message
                            ?.takeIf { recovery.context == connection }
                        val recoveryAction = remember(
                            coordinator,
                            foreground,
                            showBluetoothPage,
                            connection,
                            wifiRecovery,
                            onConfigureWiFi
                        ) {
                            {
                                // Only CONFIGURE and RETRY do anything; other values are ignored.
                                when (currentWifiAction(
                                    coordinator,
                                    foreground,
                                    showBluetoothPage,
                                    connection,
                                    wifiRecovery
                                )) {
                                    ConnectionWifiAction.CONFIGURE -> onConfigureWiFi()
                                    ConnectionWifiAction.RETRY -> wifiRecovery.retry()
                                    else -> Unit
                                }
                                Unit
                            }
                        }
                        ConnectedProjectorCard(
                            device = device,
                            power = powerState,
                            onPowerOn = coordinator.power::powerOn,
                            onReadStatus = { coordinator.power.readOnce() },
                            wifiAction = wifiAction,
                            wifiMessage = message,
                            onContinue = recoveryAction
                        )
                    }
                },
                permissionRequesting = waitingPermission
            )
        }
    }
}

/**
 * Any exception from launch, such as no activity handling the intent, is caught and shown to the
 * user as a long localized toast.
 */
private fun launchSettings(
    settings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    intent: Intent
) {
    try {
        settings.launch(intent)
    } catch (_: Exception) {
        Toast.makeText(
            context,
            localizeAppText(context.resources, "无法打开系统设置，请在手机设置中检查蓝牙和应用权限。"),
            Toast.LENGTH_LONG
        ).show()
    }
}

// 按协调器与恢复控制器的最新状态重新计算 Wi-Fi 动作；任一条件不满足时返回 CHECKING。
private fun currentWifiAction(
    coordinator: DeviceCoordinator,
    foreground: Boolean,
    showBluetoothPage: Boolean,
    connection: PowerContext?,
    wifiRecovery: SavedWifiRecoveryController
): ConnectionWifiAction {
    // With no live peer there is nothing to compare against.
    val currentPeer = coordinator.liveConnection.value ?: return ConnectionWifiAction.CHECKING
    val currentPower = coordinator.power.state.value
    val discoveryState = coordinator.state.value
    // Each check reads live values. A connected device address that differs from the peer's, a
    // dropped link, or a context that has changed since the caller captured connection all yield
    // CHECKING.
    if (!foreground ||
        !showBluetoothPage ||
        !discoveryState.searchVisible ||
        discoveryState.connectedDevice?.address != currentPeer.device.address ||
        !currentPeer.link.connected.value ||
        coordinator.firmwareCheckBlocked.value ||
        currentPeer.context != connection ||
        currentPower.context != connection ||
        currentPower.action != ConnectionCardAction.CONTINUE
    ) return ConnectionWifiAction.CHECKING
    // Reached only when every check passes, so the recovery controller decides from the same
    // connection context the caller used.
    return wifiRecovery.state.value.actionAfterPower(connection)
}
