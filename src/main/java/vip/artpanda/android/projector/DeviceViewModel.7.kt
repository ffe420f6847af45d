package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vip.artpanda.android.auth.AccountSession

class DeviceViewModel : ViewModel() {
    /**
     * Bumped by every closeDeviceWifi; coordinator callbacks compare it with the value they
     * captured and go inert once it has moved.
     */
    private var settingsRevision = 0L
    private val session: AccountSession
    private val transport: BluetoothTransport
    private val lan: ProjectorDeviceLan
    private val phonePlatform: PhoneWifiPlatform
    private val hotspotPlatform: HotspotPlatform
    private val wifiDevices: WifiDeviceStore
    private val ownerNow: () -> Boolean
    private val currentAccount: suspend () -> Boolean
    private val phoneWifiRequest: MutableStateFlow<Boolean>
    private val candidates: () -> List<String>
    private val powerControls: MutableSet<ProjectorPowerControlController>
    private val coordinator: DeviceCoordinator
    private val wifi: WifiOnboardingController
    private val lanConnection: LanConnectionCoordinator
    private val homeHistory: ProjectorHomeHistoryReader
    private val sessionCommands: ProjectorSessionCommands
    private val settings: MutableStateFlow<DeviceWifiCoordinator?>
    val deviceWifi: StateFlow<DeviceWifiCoordinator?>
    private val verifiedSettingsRoute: MutableStateFlow<WifiDeviceRecord?>
    val settingsRoute: StateFlow<WifiDeviceRecord?>

    /** Cancels the caller unless both the account and the caller are still current. */
    private suspend fun checkCurrent(isCurrent: suspend () -> Boolean) {
        if (currentAccount() && isCurrent()) return
        throw CancellationException()
    }

    suspend fun prepareShutdown(deviceId: String) {
        if (!currentAccount()) throw CancellationException()
        // A null coordinator counts as not busy, since only an explicit busy == true blocks
        // shutdown.
        if (wifi.page.value == WifiPage.CLOSED && settings.value?.state?.value?.phase?.busy != true) {
            coordinator.prepareDashboardShutdown(deviceId)
            return
        }
        // Reached while Wi-Fi onboarding is open or the device-Wi-Fi coordinator is busy.
        throw LanException(LanError.BUSY)
    }

    fun createPowerControl(): ProjectorPowerControlController {
        val selected = homeHistory.state.value.selected?.let { snapshot ->
            homeHistory.state.value.networks.firstOrNull { it.identity.matches(snapshot.deviceId) }
        }
        return ProjectorPowerControlController(
            session.id,
            viewModelScope,
            transport,
            System::currentTimeMillis,
            currentAccount,
            ProjectorLanControl(
                session.id,
                wifiDevices,
                lan,
                hotspotPlatform::currentGateway,
                candidates,
                System::currentTimeMillis,
                powerControl = true,
            ),
            { id -> withContext(Dispatchers.IO) { wifiDevices.get(id) } },
            ::rememberWifiRouteHint,
            selected,
            sessionCommands = sessionCommands,
        ).also(powerControls::add)
    }

    fun closePowerControl(controller: ProjectorPowerControlController) {
        controller.close()
        powerControls.remove(controller)
    }

    fun openDeviceWifi(ssid: String) {
        // A rejected SSID leaves any open coordinator untouched.
        if (!HotspotPolicy.acceptsSsid(ssid)) return
        // Bumps the revision and deactivates the previous coordinator, so only one is ever live.
        closeDeviceWifi()
        // Captured so a replaced coordinator's verifier fails and its late verified route is
        // dropped.
        val revision = settingsRevision
        settings.value = DeviceWifiCoordinator(
            expectedSsid = ssid,
            session = session.id,
            scope = viewModelScope,
            store = wifiDevices,
            lan = lan,
            lookup = hotspotPlatform::currentGateway,
            verifier = { revision == settingsRevision && currentAccount() },
            onVerified = { route ->
                if (revision == settingsRevision) {
                    verifiedSettingsRoute.value = route
                }
            },
        )
    }

    fun closeDeviceWifi() {
        // Incremented before deactivate, so callbacks fired during deactivation already see a
        // stale revision.
        settingsRevision += 1
        settings.value?.deactivate()
        settings.value = null
    }

    fun verifyHotspot(ssid: String) {
        cancelProjectionTransfers()
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        lanConnection.verifyHotspot(ssid = ssid)
    }

    fun reconnectLan(record: WifiDeviceRecord) {
        if (!ownerNow()) return
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        // A null isWifiConnected result is not false, so it takes the reconnect branch.
        if (
            SavedReconnectPolicy.hasSavedNetwork(record) &&
            phonePlatform.isWifiConnected() == false
        ) {
            // The LAN attempt is cancelled rather than started until the phone rejoins Wi-Fi.
            phoneWifiRequest.value = true
            lanConnection.cancel()
        } else {
            phoneWifiRequest.value = false
            lanConnection.reconnect(record = record)
        }
    }
}
