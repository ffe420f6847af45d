package vip.artpanda.android.projector

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.artpanda.android.auth.AccountSession

class DeviceViewModel(
    private val session: AccountSession,
    private val hotspotHistory: HotspotHistoryStore,
    private val sessionCommands: ProjectorSessionCommands,
    private val ownerNow: () -> Boolean,
    private val coordinator: DeviceCoordinator,
    private val hotspot: HotspotCoordinator,
    private val workbenchPower: WorkbenchPowerController,
    private val savedReconnect: SavedReconnectController,
) : ViewModel() {

    // Forgets a confirmed device: stops its projection transfers and disconnects it when it is
    // the selected one, drops its saved hotspot and confirmed record, and re-checks between
    // steps that the caller is still current.
    private suspend fun forgetConfirmedDevice(
        device: WorkbenchDevice,
        isCurrent: suspend () -> Boolean,
    ) {
        suspend fun checkCurrent() {
            // Thrown as a cancellation so the coroutine unwinds quietly and every later step is
            // skipped.
            if (!isCurrent()) throw CancellationException("Signed-in account changed")
        }

        checkCurrent()
        val record = device.record
        val deviceId = record?.identity?.deviceId ?: device.deviceId
        // Prefers the record's hotspot SSID, which can differ from the displayed name.
        val name = record?.hotspotSsid ?: device.name
        // Match by device id first, then fall back to a unique name match.
        val added = coordinator.state.value.catalog.devices
            .firstOrNull { deviceId != null && it.deviceId == deviceId }
            ?: coordinator.state.value.catalog.devices
                .filter { it.name.equals(device.name, ignoreCase = true) }
                .singleOrNull()
        val selected = workbenchPower.state.value.observation?.selectedName == device.name
        if (selected) {
            val stopped = sessionCommands.cancelProjectionTransfers(
                session.id,
                currentOwner = ownerNow,
            )
            // A failed cancellation aborts before anything is disconnected or forgotten, so the
            // device stays intact and can be retried.
            if (stopped.failedSessionCount > 0) {
                throw ProjectorSessionCancellationException(stopped)
            }
            checkCurrent()
            // Keep the saved-network reconnector from rejoining the device being forgotten.
            savedReconnect.suppress()
            invalidateNetworkSelection()
            coordinator.disconnect()
        }
        withContext(Dispatchers.IO) {
            // Checked again inside the IO context because the switch can suspend before the write
            // runs.
            checkCurrent()
            hotspotHistory.update { it.forget(name) }
        }
        checkCurrent()
        // Null when there is no id match and the name matches zero or several devices, leaving the
        // confirmed entry in place.
        added?.let { coordinator.forgetConfirmed(it.id) }
        checkCurrent()
        withContext(Dispatchers.IO) {
            checkCurrent()
            deviceId?.let { hotspotHistory.forgetDevice(it, selected) }
        }
        checkCurrent()
        hotspot.forget(name)
    }
}
