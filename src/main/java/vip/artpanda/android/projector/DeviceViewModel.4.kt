package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import vip.artpanda.android.auth.AccountSession

internal class DeviceViewModel : ViewModel() {
    private val session: AccountSession
    private val hotspotHistory: HotspotHistoryStore
    private val wifiDevices: WifiDeviceStore
    private val selectedProjector: SelectedProjectorStore
    private val ownerNow: () -> Boolean
    private val currentAccount: suspend () -> Boolean
    private val homeFlow: MutableStateFlow<ProjectorHomeFlow>
    private val focusedWorkbench: MutableStateFlow<String?>
    private val suppressedWorkbench: MutableStateFlow<String?>
    private val coordinator: DeviceCoordinator
    private val hotspot: HotspotCoordinator
    private val savedWifiRecovery: SavedWifiRecoveryController
    val savedReconnect: SavedReconnectController
    val addition: DeviceAdditionController
    val workbenchInteractions: WorkbenchInteractionController
    val homeHistory: ProjectorHomeHistoryReader
    private val workbenchWifiConfiguration: WorkbenchWifiConfigurationController

    private suspend fun rememberRecoveredWifi(
        connection: ProjectorNetworkConnection,
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
    ) {
        // Every failed check throws CancellationException, so an abandoned recovery ends as a
        // cancellation rather than as an error.
        if (!currentAccount()) throw CancellationException()
        if (!isCurrent()) throw CancellationException()
        // The job is read here, outside withContext, so permitted() checks the recovery's own job
        // rather than the IO block's.
        val recoveryJob = coroutineContext[Job]
        // The peer is captured once so that later guarded writes stop if the live connection is
        // replaced or drops.
        val peer = coordinator.liveConnection.value ?: throw CancellationException()
        val edit = selectedProjector.beginEdit(session.id)
            ?: throw CancellationException()

        // Guarded writes only go through while this recovery still owns the live, selected connection.
        fun permitted(): Boolean =
            (recoveryJob?.isActive ?: true) &&
                ownerNow() &&
                selectedProjector.accepts(edit) &&
                coordinator.liveConnection.value?.context == peer.context &&
                peer.link.connected.value

        withContext(Dispatchers.IO) {
            // isCurrent is evaluated on the main dispatcher even though the surrounding block runs
            // on IO.
            val current = withContext(Dispatchers.Main.immediate) { isCurrent() }
            if (!current) throw CancellationException()
            val previous = wifiDevices.forDevice(session.id, record.identity.deviceId)
            // A record without a router SSID keeps the one already stored for this device, so
            // recovery never clears it.
            val retained = if (record.routerSsid == null) {
                record.copy(routerSsid = previous?.routerSsid)
            } else {
                record
            }
            // A forgotten hotspot must be explicitly allowed again before the device is saved; a
            // null result means the guard refused the update.
            if (hotspotHistory.read().isForgotten(record.hotspotSsid)) {
                if (hotspotHistory.updateGuarded({ permitted() }) {
                        it.allowExplicit(record.hotspotSsid)
                    } == null
                ) {
                    throw CancellationException()
                }
            }
            if (!wifiDevices.saveGuarded(
                    session.id,
                    retained,
                    { permitted() },
                )
            ) {
                throw CancellationException()
            }
            // This save is tied to the edit begun above and is abandoned if it returns false.
            if (!selectedProjector.save(
                    session.id,
                    SelectedProjectorSnapshot(
                        name = connection.device.name,
                        wifiSsid = connection.ssid,
                        ipAddress = connection.ipAddress,
                        deviceId = connection.deviceId,
                        bluetoothAddress = connection.device.address,
                        updatedAt = System.currentTimeMillis(),
                    ),
                    edit,
                )
            ) {
                throw CancellationException()
            }
        }
    }

    fun prepareWorkbenchConnection(name: String) {
        // Calls are ignored unless ownerNow() holds.
        val current = ownerNow()
        if (!current) return
        workbenchWifiConfiguration.cancel()
        suppressedWorkbench.value = name
        savedReconnect.suppress()
        invalidateNetworkSelection()
    }

    fun chooseWorkbenchDevice(name: String) {
        val current = ownerNow()
        if (!current) return
        workbenchWifiConfiguration.cancel()
        savedWifiRecovery.abandon()
        selectedProjector.beginEdit(session.id)
        homeFlow.value = ProjectorHomeFlow()
        focusedWorkbench.value = name
        suppressedWorkbench.value = null
        invalidateNetworkSelection()
        hotspot.cancelPendingWork()
        savedReconnect.choose(name)
    }

    fun newDeviceSearchRequested() {
        val current = ownerNow()
        if (!current) return
        workbenchWifiConfiguration.cancel()
        savedWifiRecovery.abandon()
        selectedProjector.beginEdit(session.id)
        homeFlow.value = ProjectorHomeFlow(ProjectorHomeMode.BLUETOOTH, searching = true)
        suppressedWorkbench.value = null
        savedReconnect.newDeviceRequested()
    }

    fun finishDeviceSearch() {
        val current = ownerNow()
        if (!current) return
        // The current mode is kept only while a live link is connected; otherwise the home flow
        // resets to its default.
        val connected = coordinator.liveConnection.value?.link?.connected?.value == true
        homeFlow.value = if (connected) {
            homeFlow.value.copy(searching = false)
        } else {
            ProjectorHomeFlow()
        }
    }

    suspend fun completeWifiSetup(connection: ProjectorNetworkConnection) {
        rememberWifiRouteHint(connection)
        finishDeviceSearch()
    }

}
