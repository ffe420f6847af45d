package vip.artpanda.android.projector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The projector's network side of the home page: the hotspot join (ProjectorHotspotFeature) and,
 * while one is open, the projector's own Wi-Fi settings page. [content] gets the hotspot state and
 * actions, the open device Wi-Fi page and the route it verified.
 */
@Composable
internal fun ProjectorNetworkFeature(
    model: DeviceViewModel,
    onOpenWifi: () -> Unit,
    active: Boolean = true,
    onScreenMirrorChanged: (Boolean) -> Unit = {},
    content: @Composable (HotspotUiState, HotspotActions, DeviceWifiCoordinator?, WifiDeviceRecord?) -> Unit,
) {
    val deviceWifi by model.deviceWifi.collectAsStateWithLifecycle()
    val settingsRoute by model.settingsRoute.collectAsStateWithLifecycle()
    ProjectorHotspotFeature(model.hotspot, model::verifyHotspot, active, onScreenMirrorChanged) { state, actions ->
        content(state, actions, deviceWifi, settingsRoute)
    }
    deviceWifi?.let { controller ->
        ProjectorDeviceWifiFeature(
            controller = controller,
            onClose = model::closeDeviceWifi,
            onBluetooth = onOpenWifi,
            onSwitchDevice = onOpenWifi,
            onReconnect = { model.hotspot.checkCurrent() },
            active = active,
        )
    }
}
