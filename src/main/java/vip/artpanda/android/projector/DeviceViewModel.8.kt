/*
 * Builds the projector home screen's controllers over one shared DeviceCoordinator and
 * HotspotCoordinator, all tied to viewModelScope, and merges their state flows into one eagerly
 * shared ProjectorHomeUiState. Wi-Fi facts from the onboarding controller are written into the
 * selected-projector store and passed to the hotspot only during its Wi-Fi approval or settings
 * phases and only for the current account. Saves into the stores take an edit token from beginEdit
 * and a guard that rechecks owner, account and peer, so late work from an earlier connection does
 * not overwrite newer state. Teardown has two paths: cancelActiveDeviceWork stops in-flight work
 * while the model stays usable, and forgetSelectionOnIo deactivates everything, clears the stored
 * selection and forgets the session.
 */
package vip.artpanda.android.projector

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import vip.artpanda.android.auth.AccountSession

/**
 * Collaborators are built in field initializers, so declaration order matters: hotspot needs
 * coordinator, lanConnection needs wifi and hotspot, and homeRuntime needs homeState.
 */
internal class DeviceViewModel(
    private val application: Application,
    private val session: AccountSession,
    private val hotspotHistory: HotspotHistoryStore,
    private val wifiDevices: WifiDeviceStore,
    private val selectedProjector: SelectedProjectorStore,
    private val sessionCommands: ProjectorSessionCommands,
    private val ownerNow: () -> Boolean,
) : ViewModel() {
    /**
     * Suspending account check shared with the LAN and power controllers; it compares the account
     * that is active now with the session this model was created for.
     */
    private val currentAccount: suspend () -> Boolean = { currentAccountId() == session.id }
    /**
     * Closed and emptied in deactivate.
     */
    private val powerControls = mutableSetOf<ProjectorPowerControlController>()
    /**
     * Home navigation state; addition's onAddedTarget rewrites it and cancelActiveDeviceWork
     * resets it to its default.
     */
    private val homeFlow = MutableStateFlow(ProjectorHomeFlow())
    /**
     * Read as a snapshot inside the homeState transform rather than combined, so a change shows up
     * only on the next emission of one of the combined flows.
     */
    private val suppressedWorkbench = MutableStateFlow<String?>(null)
    /**
     * Combined into homeState; reset to false by invalidateNetworkSelection and deactivate.
     */
    private val phoneWifiRequest = MutableStateFlow(false)
    private val capabilities = DeviceCapabilities(application)
    /**
     * Central source of device, connection and projection state that nearly every controller below
     * reads or drives.
     */
    private val coordinator = DeviceCoordinator(
        application,
        DeviceRepository(application, BuildConfig.API_BASE_URL),
    )
    private val wifi = WifiOnboardingController(application)

    /**
     * The access token is fetched from the coordinator on each call of the provider, and
     * credential saves are delegated to the coordinator.
     */
    private val hotspot = HotspotCoordinator(
        context = application,
        capabilities = capabilities,
        scope = viewModelScope,
        accessTokenProvider = { coordinator.adminAccessToken() },
        saveWifiCredential = { profileId, credential ->
            coordinator.saveWifiCredential(profileId, credential)
        },
    )
    private val lanConnection = LanConnectionCoordinator(
        context = application,
        ownerActive = ownerNow,
        currentAccountId = currentAccount,
        coordinator = coordinator,
        wifi = wifi,
        hotspot = hotspot,
        scope = viewModelScope,
    )
    private val workbenchPower =
        WorkbenchPowerController(currentAccount)
    /**
     * Prepares the hotspot connection before a power-on request goes out.
     */
    private val workbenchProjectionMode = WorkbenchProjectionModeController(
        coordinator = coordinator,
        ownerActive = ownerNow,
        scope = viewModelScope,
        beforePowerOn = {
            hotspot.prepareHotspotConnection()
        },
    )
    private val savedWifiRecovery = SavedWifiRecoveryController(
        scope = viewModelScope,
        coordinator = coordinator,
        hotspot = hotspot,
        wifiDevices = wifiDevices,
        selectedProjector = selectedProjector,
        sessionId = session.id,
        ownerNow = ownerNow,
    )
    private val savedReconnect = SavedReconnectController(
        scope = viewModelScope,
        coordinator = coordinator,
        selectedProjector = selectedProjector,
        wifi = wifi,
        history = hotspotHistory,
        bindNetwork = ProjectorWifiNetworkBinder(application)::bindForConnection,
        restoreSelectedDiscovery = { selectedId ->
            coordinator.useSavedDevicesForReconnect(selectedId)
        },
        sessionId = session.id,
        ownerNow = ownerNow,
    )
    private val addition = DeviceAdditionController(
        context = application,
        scope = viewModelScope,
        coordinator = coordinator,
        hotspot = hotspot,
        lanConnection = lanConnection,
        bindNetwork = ProjectorWifiNetworkBinder(application)::bindForConnection,
        releaseNetwork = ProjectorWifiNetworkBinder(application)::release,
        onAddedTarget = { before, after ->
            val state = homeFlow.value
            val previous = state.memoryDrivenTarget ?: before
            val observed =
                observeTransition(state.observation, workbenchPower.state.value.expectedPower)
            val anchor =
                observed.connectedAnchor ?: state.memoryDrivenTarget?.takeIf(observed::observes)
            if (before != null && anchor?.matches(before) != true) {
                // If a previous target existed and neither the connected anchor nor an observed
                // memory target matches it, the power observation belongs to another device and is
                // cleared.
                homeFlow.value = state.clearStaleObservation()
            }
            if (state.memoryDrivenTarget?.matches(after) != true) {
                // Reads homeFlow.value again instead of state, so the cleared observation above is
                // kept when the new target is selected.
                homeFlow.value =
                    homeFlow.value.selectMemoryTarget(after)
            }
        },
        params = params,
        ownerNow = ownerNow,
    )
    private val workbenchInteractions = WorkbenchInteractionController(
        scope = viewModelScope,
        coordinator = coordinator,
        lanConnection = lanConnection,
        powerController = workbenchPower,
        ownerNow = ownerNow,
    )
    /**
     * The connected device id is read from the live connection each time the lambda runs, not
     * captured once.
     */
    private val homeHistory = ProjectorHomeHistoryReader(
        scope = viewModelScope,
        history = hotspotHistory,
        connectedDeviceId = { coordinator.liveConnection.value?.verifiedDeviceId },
        sessionId = session.id,
    )
    private val workbenchRemoval = WorkbenchRemovalController(
        scope = viewModelScope,
        coordinator = coordinator,
        selectedProjector = selectedProjector,
        sessionId = session.id,
        params = params,
        ownerNow = ownerNow,
    )
    /**
     * Null while no device Wi-Fi coordinator is open; cancelActiveDeviceWork counts it as active
     * work when its phase is busy.
     */
    private val deviceWifi =
        MutableStateFlow<DeviceWifiCoordinator?>(null)
    /**
     * When null, homeState builds the settings route from the live link's fingerprint, address and
     * mDNS name instead.
     */
    private val verifiedSettingsRoute = MutableStateFlow<WifiDeviceRecord?>(null)
    /**
     * The typed combine overloads take at most five flows, so runtime flows are grouped into a
     * Triple and home inputs into a HomeInput. Eager sharing with a default state means value is
     * readable at once, as cancelActiveDeviceWork does.
     */
    val homeState: StateFlow<ProjectorHomeUiState> =
        combine(
            coordinator.state,
            combine(
                coordinator.liveConnection,
                coordinator.projectionState,
                lanConnection.state,
            ) { connection, projection, lan -> Triple(connection, projection, lan) },
            workbenchPower.state,
            workbenchPower.notice,
            combine(
                homeFlow,
                hotspot.state,
                addition.state,
                verifiedSettingsRoute,
                phoneWifiRequest,
            ) { flow, hotspot, addition, route, phoneRequest ->
                HomeInput(flow, hotspot, addition, phoneRequest, route)
            },
        ) { device, runtime, power, extra, input ->
            val (connection, projection, lan) = runtime
            // Positional destructuring relies on HomeInput's component order matching the
            // constructor call above.
            val (flow, hotspot, addition, phoneRequest, route) = input
            // A candidate is shown only while the addition is presented, not yet paired, and its
            // phase is not DEVICE_INDEX_CONFIRMED; for example a presented addition with
            // pairedProfileId set yields false.
            buildProjectorHome(
                deviceState = device,
                liveConnection = connection,
                projectionState = projection,
                flow = flow,
                observation = power.observation,
                expectedPower = power.expectedPower,
                suppressedWorkbenchName = suppressedWorkbench.value,
                linkConnected = lan.linkConnected,
                primaryResult = hotspot.primaryResult,
                addition = addition,
                phoneWifiRequest = phoneRequest,
                settingsRoute =
                    route ?: connection?.link?.let { link ->
                        WifiDeviceRecord(
                            fingerprintHex = link.fingerprint.hex,
                            latestAddress = link.address,
                            latestMdnsName = link.mdnsName,
                        )
                    },
                addingCandidate =
                    addition.pairedProfileId == null &&
                        addition.presented &&
                        addition.phase != HotspotPhase.DEVICE_INDEX_CONFIRMED,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, ProjectorHomeUiState())
    /**
     * Declared after homeState because it takes that flow; its last argument prefers the live
     * connection and falls back to the state's active connection.
     */
    val homeRuntime: ProjectorHomeRuntime =
        ProjectorHomeRuntime(
            viewModelScope,
            coordinator,
            homeFlow,
            homeState,
            params,
            { coordinator.liveConnection.value ?: coordinator.state.value.activeConnection },
        )
    /**
     * lanConnection is passed as a lambda, so it is looked up on each call.
     */
    private val workbenchWifiConfiguration = WorkbenchWifiConfigurationController(
        scope = viewModelScope,
        ownerActive = ownerNow,
        coordinator = coordinator,
        lanConnection = { lanConnection },
        refreshConnectedNetwork = {
            ProjectorWifiNetworkBinder(application).refreshConnectedNetwork()
        },
    )
    /**
     * Assigned in init and invalidated in deactivate.
     */
    private val commandRegistration: ProjectorSessionCommands.Registration

    init {
        // On Connected, and only for the current account with the onboarding page open, the
        // product SSID and address are saved as the selection; device id and mDNS name stay null
        // until verified.
        wifi.onFact = onFact@{ fact ->
            when (fact) {
                is WifiConnectionFact.Connected ->
                    if (
                        currentAccountId() == session.id &&
                        wifi.page.value != WifiPage.CLOSED
                    ) {
                        selectedProjector.save(
                            session.id,
                            SelectedProjectorSnapshot(
                                displayName = deviceNameFromProductSsid(fact.ssid),
                                productSsid = fact.ssid,
                                address = fact.address,
                                deviceId = null,
                                mdnsName = null,
                                updatedAtMs = System.currentTimeMillis(),
                            ),
                            selectedProjector.beginEdit(session.id),
                        )
                    }

                WifiConnectionFact.Connecting,
                WifiConnectionFact.Disconnected,
                -> Unit
            }
            // Facts reach the hotspot only while the onboarding page is open and the hotspot waits
            // on Wi-Fi approval or settings.
            if (
                wifi.page.value == WifiPage.CLOSED ||
                !setOf(HotspotPhase.WIFI_APPROVAL, HotspotPhase.WIFI_SETTINGS)
                    .contains(hotspot.phase)
            ) {
                return@onFact
            }
            // currentAccount suspends, so the account recheck and forwarding run in a coroutine.
            viewModelScope.launch {
                if (!currentAccount()) {
                    return@launch
                }
                hotspot.observeWifi(fact)
            }
        }
        // The registered command runs the same teardown as disconnectAllAndForgetSelection, on the
        // IO dispatcher.
        commandRegistration = sessionCommands.register(
            sessionId = session.id,
            scope = viewModelScope,
            disconnectAndForget = {
                withContext(Dispatchers.IO) {
                    forgetSelectionOnIo()
                }
            },
        )
    }

    /**
     * Every step runs in its own runCatching, so one failure does not skip later steps; after all
     * steps the first failure is rethrown and any later ones are dropped. runCatching also catches
     * cancellation exceptions from these steps.
     */
    internal fun forgetSelectionOnIo() {
        val failures = mutableListOf<Throwable>()
        runCatching { deactivate() }.onFailure { failures += it }
        runCatching {
            ProjectorWifiNetworkBinder(application
            )
                .detachSuspendedWifi()
        }.onFailure { failures += it }
        // Taken before the clear so the clear receives the selection as it was.
        val currentSelectionSnapshot = selectedProjector.snapshotForCurrentAccount()
        // One attempt id links the clear here with the account deletion at the end.
        val currentForgetAttemptId = UUID.randomUUID().toString()
        runCatching {
            selectedProjector.clearCurrentAccountForForget(
                currentForgetAttemptId,
                selection = currentSelectionSnapshot,
            )
        }.onFailure { failures += it }

        // beginIoRelease and finishIoRelease bracket the disconnect and offer discard.
        runCatching { wifi.beginIoRelease() }.onFailure { failures += it }

        runCatching { coordinator.disconnectForSessionExit() }
            .onFailure { failures += it }
        runCatching { hotspot.discardCurrentOffer() }.onFailure { failures += it }
        runCatching { wifi.finishIoRelease() }.onFailure { failures += it }
        runCatching { capabilities.unregisterNetworkRequests() }.onFailure { failures += it }
        // Forgets the session through a new API client built from the configured base URL.
        runCatching { PrototypeApi(BuildConfig.API_BASE_URL).forgetSessionForIo(session) }
            .onFailure { failures += it }
        runCatching {
            selectedProjector.deleteAccount(
                session.id,
                forgetAttemptId = currentForgetAttemptId,
            )
        }.onFailure { failures += it }

        failures.firstOrNull()?.let { throw it }
    }

    /**
     * Stores a Wi-Fi route hint for a verified connection in three places, hotspot history, device
     * records and the selected projector, returning early whenever account, caller or peer are no
     * longer current.
     */
    suspend fun rememberWifiRouteHint(
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean,
    ) {
        if (!currentAccount()) return
        if (!isCurrent()) return
        // Captured so the guard can see whether the calling coroutine was cancelled while the
        // store calls run.
        val recoveryJob = coroutineContext[Job]
        // History for this device wins; the saved reconnect plan's Wi-Fi is the fallback, and
        // without a route hint nothing is stored.
        val history = homeHistory.state.value.networks.firstOrNull {
            it.identity.matches(connection.deviceId)
        }
        val hint = ProjectorHomePolicy.routeHint(
            connection,
            history ?: coordinator.savedReconnectPlan.value?.savedWifi,
        ) ?: return
        val peer = coordinator.liveConnection.value ?: return

        // The live connection must still be this peer, linked, and verified as the hinted device.
        fun samePeer(): Boolean =
            coordinator.liveConnection.value?.context == peer.context &&
                peer.link.connected.value &&
                peer.device.address == connection.device.address &&
                coordinator.liveConnection.value?.verifiedDeviceId == hint.identity.deviceId

        if (!samePeer()) return
        // A null edit token means no edit can be started, so nothing is saved.
        val edit = selectedProjector.beginEdit(session.id) ?: return

        // Guards each save: the calling job, the owner, the peer and the edit must all still be current.
        fun permitted(): Boolean =
            (recoveryJob == null || recoveryJob.isActive) &&
                ownerNow() &&
                samePeer() &&
                selectedProjector.accepts(edit)

        withContext(Dispatchers.IO) {
            // Rechecks caller and peer on the main dispatcher before any write, since they may
            // have changed while switching to IO.
            val current = withContext(Dispatchers.Main.immediate) {
                isCurrent() && samePeer()
            }
            if (!current) return@withContext
            // A null result means the guard refused the update; it is turned into cancellation so
            // the device record and selection are not written.
            hotspotHistory.updateGuarded({ permitted() }) {
                it.allowExplicit(hint.hotspotSsid)
                    .mergeAuthorized(listOf(hint.hotspotSsid))
            } ?: throw CancellationException()
            // Same rule for the device record: a refused save cancels before the selection is
            // written.
            if (!wifiDevices.saveGuarded(session.id, hint) { permitted() }) {
                throw CancellationException()
            }
            // Written last, so the selection points at a device only after its history and record
            // saves succeeded.
            selectedProjector.save(
                session.id,
                SelectedProjectorSnapshot(
                    connection.device.name,
                    connection.ssid,
                    connection.ipAddress,
                    hint.identity.deviceId,
                    connection.device.address,
                    System.currentTimeMillis(),
                ),
                edit,
            )
        }
    }

    /**
     * Drops the network choice: clearing the verified route makes homeState fall back to the live
     * link, and the power observation is kept but marked as not network-verified.
     */
    fun invalidateNetworkSelection() {
        workbenchWifiConfiguration.cancel()
        phoneWifiRequest.value = false
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        lanConnection.cancel()
        workbenchPower.state.value.observation?.let { observation ->
            workbenchPower.update(observation.copy(networkVerified = false))
        }
    }

    /**
     * Shuts down each controller; coordinator goes last, after every controller that uses it.
     */
    internal fun deactivate() {
        workbenchProjectionMode.deactivate()
        workbenchWifiConfiguration.deactivate()
        phoneWifiRequest.value = false
        commandRegistration.invalidate()
        // Closes over a copy, so the set is not iterated while it changes.
        powerControls.toList().forEach(ProjectorPowerControlController::close)
        powerControls.clear()
        homeRuntime.deactivate()
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        homeHistory.deactivate()
        workbenchInteractions.deactivate()
        addition.deactivate()
        savedWifiRecovery.deactivate()
        savedReconnect.deactivate()
        selectedProjector.deactivate(session.id)
        workbenchRemoval.deactivate()
        workbenchPower.deactivate()
        lanConnection.deactivate()
        wifi.deactivate()
        hotspot.deactivate()
        coordinator.deactivate()
    }

    /**
     * Does nothing and returns false unless this model owns the session. The result is computed
     * before teardown, so it reports whether anything was running; for example, closed page, no
     * link, an idle discovery phase and nothing busy gives false, yet teardown still runs.
     */
    private fun cancelActiveDeviceWork(): Boolean {
        if (!ownerNow()) return false
        workbenchProjectionMode.stopPresentation()
        val device = coordinator.state.value
        val connected = coordinator.liveConnection.value?.link?.connected?.value == true
        val activeNetwork = connected || device.phase in setOf(
            DiscoveryPhase.SCANNING,
            DiscoveryPhase.RESULTS,
            DiscoveryPhase.CONNECTING,
            DiscoveryPhase.VALIDATING,
            DiscoveryPhase.CONNECTED,
        )
        val hasActiveWork =
            activeNetwork ||
                wifi.page.value != WifiPage.CLOSED ||
                addition.state.value.presented ||
                deviceWifi.value?.state?.value?.phase?.busy == true ||
                hotspot.state.value.busy ||
                lanConnection.state.value.phase == LanConnectionPhase.VERIFYING
        // Remembers the selected workbench name, or null when empty, so homeState can suppress it.
        suppressedWorkbench.value = homeState.value.workbench.selectedName.takeIf(String::isNotEmpty)
        savedWifiRecovery.abandon()
        // Starting a new edit makes earlier edits stale, so their pending saves are rejected.
        selectedProjector.beginEdit(session.id)
        savedReconnect.suppress()
        homeRuntime.stopPresentation()
        workbenchInteractions.stopPresentation()
        addition.close()
        wifi.cancelActiveWork()
        workbenchRemoval.cancel()
        closeDeviceWifi()
        hotspot.cancelPendingWork()
        invalidateNetworkSelection()
        coordinator.disconnect()
        coordinator.closeSearch()
        // Reset last, after all work that could still change the home flow is stopped.
        homeFlow.value = ProjectorHomeFlow()
        return hasActiveWork
    }

    /**
     * Runs the forget teardown through the session commands with the owner check; the block
     * returns true only when forgetSelectionOnIo does not throw.
     */
    suspend fun disconnectAllAndForgetSelection(): ProjectorSessionDisconnect {
        return sessionCommands.disconnectAndForget(
            sessionId = session.id,
            ownerNow = ownerNow,
        ) {
            withContext(Dispatchers.IO) {
                forgetSelectionOnIo()
                true
            }
        }
    }

}
