package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.projection.ProjectionDeviceWifiHint

class DeviceViewModel(
    private val session: AccountSession,
    accountState: StateFlow<*>,
    transport: BluetoothTransport,
    catalogStore: DeviceCatalogStore,
    scanCapabilityStore: WifiScanCapabilityStore,
    transactionStore: WifiTransactionStore,
    deviceLan: ProjectorDeviceLan,
    phoneWifiPlatform: PhoneWifiPlatform,
    hotspotPlatform: HotspotPlatform,
    hotspotHistoryStore: HotspotHistoryStore,
    wifiDeviceStore: WifiDeviceStore,
    ownerCheck: () -> Boolean,
    selectedProjectorStore: SelectedProjectorStore,
    sessionCommands: ProjectorSessionCommands = ProjectorSessionCommands.shared,
    writesBlocked: () -> Boolean = { false },
    projectionModeLan: ProjectorProjectionModeLan? = deviceLan as? ProjectorProjectionModeLan,
    clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    private var connectedRecoveryPlan: SavedReconnectPlan? = null
    private var recoveryContext: PowerContext? = null
    private val externalWritesBlocked: () -> Boolean
    private val ownerNow: () -> Boolean
    val focusedWorkbenchName: StateFlow<String>
    val suppressedWorkbenchName: StateFlow<String>
    private val phoneWifiRequest: MutableStateFlow<Boolean>
    val needsPhoneWifi: StateFlow<Boolean>
    val coordinator: DeviceCoordinator
    private val r4: R4WifiProvisioningCoordinator
    private val legacy: LegacyWifiProvisioningCoordinator
    val wifi: WifiOnboardingController
    val hotspot: HotspotCoordinator
    val lanConnection: LanConnectionCoordinator
    val lanControl: ProjectorLanControl
    val workbenchPower: WorkbenchPowerController
    val workbenchProjectionMode: WorkbenchProjectionModeController
    val automaticWifiPlan: StateFlow<SavedReconnectPlan>
    private val savedWifiReadback: SavedWifiRecovery
    val savedWifiRecovery: SavedWifiRecoveryController
    private val homeHistory: ProjectorHomeHistoryReader
    private val workbenchRemoval: WorkbenchRemovalController

    val accountSessionId: String
        get() = session.id

    fun ownsCurrentAccount(): Boolean = ownerNow()

    suspend fun projectionNetworkHint(deviceId: String): ProjectionDeviceWifiHint? {
        val peer = coordinator.liveConnection.value ?: return null
        if (!ownerNow() || !peer.link.connected.value) return null
        // The verified id takes priority over the saved one. A request for any other device gets
        // null before any read is made.
        if ((peer.verifiedDeviceId ?: peer.savedDeviceId) != deviceId) return null
        val info = try {
            withTimeoutOrNull(2000L) { peer.readDeviceInfo() }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            null
        } ?: return null
        // The answer is used only if owner, connection context and link are all unchanged after
        // the suspending read. Otherwise it came from a stale peer, so TARGET_CHANGED is thrown
        // instead of a hint.
        if (ownerNow() &&
            coordinator.liveConnection.value?.context == peer.context &&
            peer.link.connected.value
        ) {
            val actual = ProjectorProtocol.normalizeId(info.deviceId)
            // A device reporting a different normalized id throws rather than returning null,
            // since the live link is to the wrong projector.
            if (actual != deviceId) throw LanException(LanError.IDENTITY_MISMATCH)
            val ipAddress = info.ipAddress
            // These addresses are not usable as a LAN route.
            val route = if (ipAddress == "0.0.0.0" || ipAddress == "192.168.68.1") null else ipAddress
            return ProjectionDeviceWifiHint(actual, route)
        }
        throw LanException(LanError.TARGET_CHANGED)
    }

    fun projectionWritesBlocked(): Boolean =
        coordinator.firmwareCheckBlocked.value || firmwareUpgradeBlocked()

    // Any single condition blocks. A legacy attempt that failed with CHECK_DEVICE_STATUS keeps
    // blocking after it stops being busy.
    fun firmwareUpgradeBlocked(): Boolean =
        !ownerNow() ||
            externalWritesBlocked() ||
            wifi.page.value != WifiPage.CLOSED ||
            workbenchRemoval.state.value.busy ||
            r4.state.value.busy ||
            r4.state.value.pending != null ||
            legacy.state.value.busy ||
            (
                legacy.state.value.phase == WifiProvisionPhase.FAILED &&
                    legacy.state.value.recovery == WifiRecovery.CHECK_DEVICE_STATUS
                )

    fun dismissPhoneWifiPrompt() {
        phoneWifiRequest.value = false
        savedWifiRecovery.dismissPhoneWifiPrompt()
    }

    /** Keeps one recovery plan per live connection context; a new context rebuilds it. */
    private fun recoveryPlanFor(plan: SavedReconnectPlan?, peer: WifiLiveConnection?): SavedReconnectPlan? {
        // With no live connection the cache is cleared and the caller's plan passes through
        // unchanged.
        if (peer == null) {
            recoveryContext = null
            connectedRecoveryPlan = null
            return plan
        }
        // Only a new context rebuilds the plan. The same context returns the cached plan even when
        // a different plan is passed in.
        if (recoveryContext != peer.context) {
            recoveryContext = peer.context
            // The catalog entry with the same address is the last fallback. Home history is
            // searched only when some id is known.
            val known = peer.verifiedDeviceId
                ?: peer.savedDeviceId
                ?: coordinator.state.value.catalog.devices
                    .firstOrNull { it.address == peer.device.address }
                    ?.deviceId
            connectedRecoveryPlan = plan ?: SavedReconnectPlan(
                peer.device.name,
                peer.device.name,
                peer.device.address,
                known,
                homeHistory.state.value.networks.firstOrNull { known != null && it.identity.matches(known) },
                session.accountId,
            )
        }
        return connectedRecoveryPlan
    }

    internal fun offerFirmwareWifiRoute(
        peer: WifiLiveConnection,
        address: String,
        onSameNetwork: () -> Boolean,
    ) {
        savedWifiReadback.offerFirmwareRoute(peer, address, onSameNetwork)
    }

    private fun reconcileSavedWifi(record: WifiDeviceRecord) {
        savedWifiRecovery.reconcile(record)
    }
}
