package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vip.artpanda.android.auth.AccountSession

// View model behind the projector screens. It keeps recovery plans, device
// stores, platform helpers, coordinators and controllers, and the flows that
// carry their state.
class DeviceViewModel : ViewModel {
    internal val session: AccountSession
    private val transport: BluetoothTransport
    internal val catalog: DeviceCatalogStore
    internal val capabilities: WifiScanCapabilityStore
    internal val checkpoints: WifiTransactionStore
    private val lan: ProjectorDeviceLan
    internal val phonePlatform: PhoneWifiPlatform
    private val hotspotPlatform: HotspotPlatform
    internal val hotspotHistory: HotspotHistoryStore
    internal val wifiDevices: WifiDeviceStore
    /**
     * A function rather than a list, so each call returns the candidates at that moment instead of
     * a copy fixed at construction.
     */
    private val candidates: () -> List<String>
    internal val selectedProjector: SelectedProjectorStore
    private val sessionCommands: ProjectorSessionCommands
    /**
     * Read by calling it each time it is needed, as with ownerNow; a result kept from an earlier
     * call can go stale.
     */
    private val externalWritesBlocked: () -> Boolean
    internal val ownerNow: () -> Boolean
    /**
     * Suspending, so it can only be awaited from a coroutine or another suspend function.
     */
    internal val currentAccount: suspend () -> Boolean
    /**
     * A Set, so controllers that are equal are held only once.
     */
    private val powerControls: Set<ProjectorPowerControlController>
    internal val homeFlow: MutableStateFlow<ProjectorHomeFlow>
    private val focusedWorkbench: MutableStateFlow<String>
    private val focusedWorkbenchName: StateFlow<String>
    private val suppressedWorkbench: MutableStateFlow<String>
    private val suppressedWorkbenchName: StateFlow<String>
    internal val phoneWifiRequest: MutableStateFlow<Boolean>
    private val needsPhoneWifi: StateFlow<Boolean>
    private val coordinator: DeviceCoordinator
    private val wifiDiscovery: WifiDiscoveryCoordinator
    private val r4: R4WifiProvisioningCoordinator
    private val legacy: LegacyWifiProvisioningCoordinator
    private val wifi: WifiOnboardingController
    private val hotspot: HotspotCoordinator
    private val lanConnection: LanConnectionCoordinator
    private val lanControl: ProjectorLanControl
    private val workbenchPower: WorkbenchPowerController
    private val workbenchProjectionMode: WorkbenchProjectionModeController
    private val homePresentation: MutableStateFlow<Pair<Boolean, Boolean>>
    private val appForeground: MutableStateFlow<Boolean>
    internal val wifiRecoveryPlan: MutableStateFlow<SavedReconnectPlan?>
    private val automaticWifiPlan: StateFlow<SavedReconnectPlan?>
    private val savedWifiReadback: SavedWifiRecovery
    private val savedWifiRecovery: SavedWifiRecoveryController
    private val savedReconnect: SavedReconnectController
    private val addition: DeviceAdditionController
    private val workbenchInteractions: WorkbenchInteractionController
    private val homeHistory: ProjectorHomeHistoryReader
    private val workbenchRemoval: WorkbenchRemovalController
    private val settings: MutableStateFlow<DeviceWifiCoordinator?>
    private val deviceWifi: StateFlow<DeviceWifiCoordinator?>
    private val verifiedSettingsRoute: MutableStateFlow<WifiDeviceRecord?>
    private val settingsRoute: StateFlow<WifiDeviceRecord?>
    private val homeData: Flow<ProjectorHomeInput>
    private val homeConnections: Flow<ProjectorHomeInput>
    private val homeState: StateFlow<ProjectorHomeUiState>
    private val homeRuntime: ProjectorHomeRuntime
    private val workbenchWifiConfiguration: WorkbenchWifiConfigurationController
    private val commandRegistration: ProjectorSessionCommands.Registration?
    private var removalPowerPause: Pair<WorkbenchObservation, WorkbenchObservation>? = null
    private var recoveryContext: PowerContext? = null
    private var connectedRecoveryPlan: SavedReconnectPlan? = null
    /**
     * Starts at zero and is internal, so any code in this module can read or change it.
     */
    internal var settingsRevision = 0L

}
