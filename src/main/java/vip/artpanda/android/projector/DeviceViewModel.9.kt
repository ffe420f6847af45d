/*
 * Builds one account session's projector home screen on top of device, hotspot, LAN, power and
 * Wi-Fi recovery coordinators, which share the session's stores and a single main-thread scope.
 * Screen state is not cached: currentHome reads the current value of each coordinator's state
 * flow, plus the local focus and suppression flows, and derives the UI state from them on every
 * call. clearAfterFirmwareUpgrade stops transfers and device work, wipes cached device records on
 * the IO dispatcher, then resets local state and reloads history. prepareHomeProjection picks a
 * projection target, saves Wi-Fi selections, and returns the target only if it is still the choice
 * after saving.
 */
package vip.artpanda.android.projector

import android.content.Context
import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import vip.artpanda.android.auth.AccountSession

internal class DeviceViewModel(
  appContext: Context,
  private val session: AccountSession,
  private val sessionStores: ProjectorSessionStores,
  private val ownerNow: () -> Boolean = { true },
  private val sessionCommands: ProjectorSessionCommands = ProjectorSessionCommands(),
  boundService: ProjectorService? = null,
) : ViewModel() {
  private val catalog = sessionStores.catalog
  private val settings = sessionStores.settings
  private val capabilities = sessionStores.capabilities
  private val hotspotHistory = sessionStores.hotspotHistory
  private val wifiDevices = sessionStores.wifiDevices
  private val selectedProjector = sessionStores.selectedProjector

  // A SupervisorJob keeps one failing child coroutine from cancelling the others, and
  // PanDaProjectorCoroutineErrorHandler receives their uncaught errors.
  private val owner = SupervisorJob()
  private val scope =
    CoroutineScope(owner + Dispatchers.Main + PanDaProjectorCoroutineErrorHandler)
  // The starting focus comes from the settings value at construction; after a firmware reset this
  // flow is replaced by a default ProjectorHomeFlow.
  private val homeFlow =
    MutableStateFlow(
      ProjectorHomeFlow(
        focusedWorkbench = focusedWorkbenchDeviceId(settings.current.value),
      ),
    )

  // Focus and suppression ids feed the home derivation and are both set back to null after a
  // firmware reset.
  private val focusedWorkbench = MutableStateFlow<String?>(null)
  private val suppressedWorkbench = MutableStateFlow<String?>(null)

  private var connectedRecoveryPlan: SavedReconnectPlan? = null
  private var recoveryContext: PowerContext? = null

  private val coordinator =
    DeviceCoordinator(
      session.id,
      appContext,
      catalog,
      capabilities,
      { TcpPandaProjectorTransport(session.id) },
      scope,
      ownerNow = ownerNow,
      boundService = boundService,
    )
  private val hotspot =
    HotspotCoordinator(session.id, appContext, hotspotHistory, wifiDevices, scope, ownerNow)
  private val lanConnection =
    LanConnectionCoordinator(session.id, scope, { PortConnectionProbe(session.id) }, ownerNow)
  private val workbenchPower = WorkbenchPowerController(session.id, scope, ownerNow)
  private val wifiRecoveryPlan = MutableStateFlow<SavedReconnectPlan?>(null)
  // This is null while the Wi-Fi transport is being prepared. Otherwise the stored plan is kept if
  // any of these holds: it has no Wi-Fi record, its Wi-Fi device id is missing from
  // stableDeviceIds, a usable transport exists, the Wi-Fi IP is blank, or a confirmed live
  // connection matches the plan at that IP. Example: the id is listed, the IP is non-blank, there
  // is no transport and no confirmed connection, so the result is null. Eager sharing keeps the
  // value current for synchronous reads in currentHome.
  private val automaticWifiPlan: StateFlow<SavedReconnectPlan?> =
    combine(
      coordinator.state,
      coordinator.liveConnection,
      wifiRecoveryPlan,
    ) { coordinatorState, liveConnection, storedPlan ->
      if (coordinatorState.preparingWifiTransport) {
        return@combine null
      }
      storedPlan?.takeIf { plan ->
        val wifi = plan.wifi
        val confirmedLiveConnection = liveConnection as? StartupLiveConnection.Confirmed
        wifi?.identity?.deviceId?.let { plan.stableDeviceIds.contains(it) } != true ||
          coordinatorState.hasUsableTransport ||
          wifi.ipAddress.isBlank() ||
          confirmedLiveConnection?.matches(plan, wifi.ipAddress) == true
      }
    }.stateIn(scope, SharingStarted.Eagerly, null)
  private val savedWifiRecovery =
    SavedWifiRecoveryController(
      session.id,
      appContext,
      coordinator,
      wifiRecoveryPlan,
      scope,
      ownerNow = ownerNow,
    )
  private val savedReconnect =
    SavedReconnectController(session.id, coordinator, scope, ownerNow, boundService)
  private val homeHistory =
    ProjectorHomeHistoryReader(
      sessionId = session.id,
      sessionAccountId = session.accountId,
      catalog = catalog,
      hotspotHistory = hotspotHistory,
      wifiDevices = wifiDevices,
      settings = settings,
      selectedProjector = selectedProjector,
      scope = scope,
      ownerNow = ownerNow,
    )
  private val homeRuntime =
    ProjectorHomeRuntime(
      ownerNow = ownerNow,
      active = ActiveForegroundOwner,
    )

  suspend fun clearAfterFirmwareUpgrade(
    deviceId: String,
    name: String,
    ssid: String,
    peer: String?,
  ) {
    // Ownership is checked again after each suspending step, so a session that has lost ownership
    // stops before changing the shared stores.
    if (!ownerNow()) throw CancellationException()
    // Projection transfers must stop before the device cache is reset; any failed
    // cancellation aborts the reset.
    val transfer = sessionCommands.cancelProjectionTransfers(session.id, ownerNow = ownerNow)
    if (transfer.failedSessionCount > 0) throw ProjectorSessionCancellationException(transfer)
    if (!ownerNow()) throw CancellationException()
    cancelActiveDeviceWork()
    // The stores are cleared on the IO dispatcher rather than on the scope's main dispatcher.
    withContext(Dispatchers.IO) {
      FirmwareDeviceCacheReset(
        session.id,
        ownerNow,
        catalog,
        wifiDevices,
        capabilities,
        hotspotHistory,
        selectedProjector,
      ).clear(deviceId, name, ssid, peer)
    }
    if (!ownerNow()) throw CancellationException()
    // The catalog is reloaded after the stores are wiped, so coordinator state no longer reflects
    // the cleared records.
    coordinator.reloadLocalCatalog()
    focusedWorkbench.value = null
    suppressedWorkbench.value = null
    wifiRecoveryPlan.value = null
    connectedRecoveryPlan = null
    recoveryContext = null
    // Reset the home flow before reloading history.
    homeFlow.value = ProjectorHomeFlow()
    homeHistory.reload()
  }

  // Each call builds a new snapshot, so separate calls can see different states if flows change in
  // between.
  private fun currentHome(): ProjectorHomeUiState =
    ProjectorHomePresentation.derive(
      ProjectorHomeInput(
        session.id,
        session.accountId,
        homeHistory.state.value,
        homeFlow.value,
        coordinator.state.value,
        coordinator.liveConnection.value,
        automaticWifiPlan.value,
        savedWifiRecovery.state.value,
        savedReconnect.state.value,
        hotspot.state.value,
        lanConnection.state.value,
        coordinator.power.state.value,
        workbenchPower.state.value,
        focusedWorkbench.value,
        suppressedWorkbench.value,
      ),
    )

  suspend fun prepareHomeProjection(): ProjectorHomeProjection? {
    fun selection(): ProjectorHomeProjection? =
      ProjectorHomeProjectionPolicy.choose(session.id, currentHome(), coordinator.liveConnection.value)

    // Projection is refused while the home runtime is not interactive.
    if (!homeRuntime.interactive) return null
    val request = selection() ?: return null
    // Requests without a Wi-Fi record are returned as they are and are not saved.
    val record = request.wifi ?: return request
    // Only reuse the stored selection when it refers to the same device.
    val previous =
      homeHistory.state.value.selected?.takeIf { record.identity.matches(it.deviceId) }
    // The stored name wins only in a connected scene; otherwise the request's name is used.
    val savedName = (if (currentHome().connectedScene) previous?.name else null) ?: request.name
    val added =
      coordinator.state.value.catalog.devices.firstOrNull {
        it.deviceId == record.identity.deviceId
      }
    val routerSsid =
      record.routerSsid ?: if (currentHome().connectedScene) previous?.ssid ?: "" else ""
    // A catalog device with the same id supplies the address first; otherwise the stored peer is
    // used, and the address may be null.
    val address = added?.address ?: previous?.peer
    val value =
      SelectedProjectorSnapshot(
        savedName,
        routerSsid,
        record.ipAddress,
        record.identity.deviceId,
        address,
        System.currentTimeMillis(),
      )
    // If no edit can be started the selection is dropped; the edit token is later passed to save.
    val edit = selectedProjector.beginEdit(session.id) ?: return null
    val stored =
      withContext(Dispatchers.IO) {
        // The save is skipped when ownership has been lost, which makes stored false and the
        // result null.
        ownerNow() && selectedProjector.save(session.id, value, edit)
      }
    // The selection may have changed while the snapshot was being written.
    return if (stored && homeRuntime.interactive && selection() == request) request else null
  }

  override fun onCleared() {
    deactivate()
  }
}
