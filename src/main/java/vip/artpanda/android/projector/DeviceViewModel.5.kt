package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vip.artpanda.android.auth.AccountSession

class DeviceViewModel(
    internal val session: AccountSession,
    internal val selectedProjector: SelectedProjectorStore,
    private val sessionCommands: ProjectorSessionCommands,
    internal val ownerNow: () -> Boolean,
    internal val homeFlow: MutableStateFlow<ProjectorHomeFlow>,
    private val suppressedWorkbench: MutableStateFlow<String>,
    private val coordinator: DeviceCoordinator,
    private val wifi: WifiOnboardingController,
    private val hotspot: HotspotCoordinator,
    private val lanConnection: LanConnectionCoordinator,
    private val workbenchPower: WorkbenchPowerController,
    private val workbenchProjectionMode: WorkbenchProjectionModeController,
    private val savedWifiRecovery: SavedWifiRecoveryController,
    private val savedReconnect: SavedReconnectController,
    val workbenchRemoval: WorkbenchRemovalController,
    private val deviceWifi: StateFlow<DeviceWifiCoordinator?>,
    private val settingsRoute: StateFlow<WifiDeviceRecord?>,
    private val workbenchWifiConfiguration: WorkbenchWifiConfigurationController,
) : ViewModel() {
    // Original and paused observation while a workbench removal is busy.
    private var removalPowerPause: Pair<WorkbenchObservation, WorkbenchObservation>? = null
    // Latest (foreground, blocked) home presentation.
    private val homePresentation = MutableStateFlow(false to false)
    private val appForeground = MutableStateFlow(false)

    val homeHistory = ProjectorHomeHistoryReader(viewModelScope)

    private val addition = DeviceAdditionController()

    fun acceptVerifiedLan(record: WifiDeviceRecord, onFailure: () -> Unit) {
        // The record is still the one the owner is acting on.
        fun current(): Boolean =
            ownerNow() &&
                (lanConnection.state.value.ready == record || settingsRoute.value == record)

        // Acts only for the owner, in hotspot mode, while no device addition is shown.
        if (!ownerNow() || homeFlow.value.mode != ProjectorHomeMode.HOTSPOT || addition.state.value.presented) return
        if (!record.valid || !current()) return
        val peer = coordinator.liveConnection.value?.takeIf { live ->
            live.link.connected.value &&
                (live.verifiedDeviceId ?: live.savedDeviceId) == record.identity.deviceId
        }
        // With no connected peer for this device, the coordinator may keep the record for
        // verification instead; nothing is saved in that case.
        if (peer == null && coordinator.retainForVerifiedLan(record.identity.deviceId)) return
        val edit = selectedProjector.beginEdit(session.id) ?: return
        val saved = SelectedProjectorSnapshot(
            peer?.device?.name ?: record.hotspotSsid,
            record.routerSsid ?: if (record.ipAddress == "192.168.68.1") record.hotspotSsid else "",
            record.ipAddress,
            record.identity.deviceId,
            peer?.device?.address,
            System.currentTimeMillis(),
        )
        viewModelScope.launch {
            try {
                val committed = withContext(Dispatchers.IO) {
                    // Commit re-checks that the record is still current, so a record that went
                    // stale while waiting is not saved.
                    edit.commit(saved) { current() }
                }
                if (committed && current()) {
                    homeFlow.value = homeFlow.value.copy(verifying = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failure is reported only for a still-current record, but history is reloaded
                // either way.
                if (current()) onFailure()
                homeHistory.reload()
            }
        }
    }

    fun presentHome(foreground: Boolean, blocked: Boolean) {
        // A pending workbench Wi-Fi configuration does not survive leaving the home screen.
        if (!foreground) {
            workbenchWifiConfiguration.cancel()
        }
        savedReconnect.presentation(foreground, blocked)
        homePresentation.value = foreground to blocked
    }

    fun presentApp(foreground: Boolean) {
        appForeground.value = foreground
        workbenchPower.applicationPresentation(foreground)
        workbenchProjectionMode.applicationPresentation(foreground)
    }

    fun disconnectWorkbenchDevice(device: WorkbenchDevice) {
        if (!ownerNow()) return
        workbenchWifiConfiguration.cancel()
        savedWifiRecovery.abandon()
        selectedProjector.beginEdit(session.id)
        suppressedWorkbench.value = device.name
        savedReconnect.suppress()
        val peer = coordinator.liveConnection.value
        val name = ProjectorHomePolicy.bluetoothName(
            session.id,
            session.accountId,
            coordinator.state.value.catalog,
            homeHistory.state.value.networks,
            peer,
            coordinator.savedReconnectPlan.value,
        )
        // Disconnect only if the live link belongs to this device, matched by name or by verified
        // id.
        if (name == device.name || peer?.verifiedDeviceId != null && peer.verifiedDeviceId == device.deviceId) {
            coordinator.disconnect()
        }
        if (hotspot.state.value.selectedSsid == device.name) {
            hotspot.cancelPendingWork()
        }
        invalidateNetworkSelection()
        cancelProjectionTransfers()
    }

    private fun cancelProjectionTransfers() {
        viewModelScope.launch {
            sessionCommands.cancelProjectionTransfers(session.id, ownerNow = ownerNow)
        }
    }

    fun configureWorkbenchWifi(device: WorkbenchDevice) {
        // Requested only when no Wi-Fi page or device Wi-Fi flow is already active.
        if (ownerNow() && !projectionWritesBlocked() &&
            wifi.page.value == WifiPage.CLOSED && deviceWifi.value == null
        ) {
            workbenchWifiConfiguration.request(device)
        }
    }

    // Pauses the workbench power observation while a removal is busy and restores it
    // afterwards, unless another observation replaced the paused one meanwhile.
    internal fun removalBusyChanged(busy: Boolean) {
        if (busy) {
            selectedProjector.beginEdit(session.id)
            val observation = workbenchPower.state.value.observation
            if (observation != null) {
                // A fresh random owner id makes the paused observation unequal to any other, so
                // the check on release can tell whether something replaced it meanwhile.
                val paused = observation.copy(ownerId = "removal-${UUID.randomUUID()}")
                removalPowerPause = observation to paused
                workbenchPower.update(paused)
            }
        } else {
            val previous = removalPowerPause
            removalPowerPause = null
            // Restore only while the paused observation is still current; a newer observation is
            // left alone.
            if (previous != null && workbenchPower.state.value.observation == previous.second) {
                // If the removal does not allow resuming, the original comes back marked inactive.
                workbenchPower.update(
                    if (workbenchRemoval.canResumeObservation) previous.first
                    else previous.first.copy(active = false),
                )
            }
        }
    }
}
