package vip.artpanda.android.projector

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.projection.ProjectionWifiSnapshot

// Wires the coordinators, controllers and flows that the view model owns and starts its
// collectors. rememberWifiRouteHint, invalidateNetworkSelection, cancelActiveDeviceWork and the
// other helper members referenced below are declared with the rest of the class.
class DeviceViewModel(
    private val session: AccountSession,
    auth: StateFlow<AuthUiState>,
    private val transport: BluetoothTransport,
    private val catalog: DeviceCatalogStore,
    private val capabilities: WifiScanCapabilityStore,
    private val checkpoints: WifiTransactionStore,
    private val lan: ProjectorDeviceLan,
    private val phonePlatform: PhoneWifiPlatform,
    private val hotspotPlatform: HotspotPlatform,
    private val hotspotHistory: HotspotHistoryStore,
    private val wifiDevices: WifiDeviceStore,
    private val candidates: () -> List<String>,
    private val selectedProjector: SelectedProjectorStore,
    private val sessionCommands: ProjectorSessionCommands,
    private val externalWritesBlocked: () -> Boolean,
    projectionModeLan: ProjectorProjectionModeLan?,
    projectionModeNetwork: () -> ProjectionWifiSnapshot,
) : ViewModel() {
    /**
     * This is true only while auth holds a session whose id and accountId both match the session
     * this view model was built for. It is read live on every call, so signing out (null session)
     * or switching accounts turns it false.
     */
    private val ownerNow: () -> Boolean = {
        val current = auth.value.session
        current != null && current.id == session.id && current.accountId == session.accountId
    }
    /**
     * This is the suspend form of ownerNow, for the coordinators whose isCurrent check is
     * suspending.
     */
    private val currentAccount: suspend () -> Boolean = { ownerNow() }
    private val powerControls = mutableSetOf<ProjectorPowerControlController>()
    private val homeFlow = MutableStateFlow(ProjectorHomeFlow())
    private val focusedWorkbench = MutableStateFlow<String?>(null)
    private val focusedWorkbenchName: StateFlow<String?> = focusedWorkbench.asStateFlow()
    private val suppressedWorkbench = MutableStateFlow<String?>(null)
    private val suppressedWorkbenchName: StateFlow<String?> = suppressedWorkbench.asStateFlow()
    private val phoneWifiRequest = MutableStateFlow(false)
    private val needsPhoneWifi: StateFlow<Boolean> = phoneWifiRequest.asStateFlow()

    val coordinator = DeviceCoordinator(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        transport = transport,
        store = catalog,
        now = SystemClock::elapsedRealtime,
        isCurrent = currentAccount,
        // Keeps the chosen projector in the selection and cancels the connection once the
        // account or the selection is no longer current.
        retained = { name, address, isCurrent ->
            if (!isCurrent()) throw CancellationException()
            val edit = selectedProjector.beginEdit(session.id) ?: throw CancellationException()
            val result = withContext(Dispatchers.IO) { catalog.retain(edit, name, address) }
            if (!result || !isCurrent()) throw CancellationException()
            val additionEdit = selectedProjector.beginEdit(session.id) ?: throw CancellationException()
            withContext(Dispatchers.IO) { selectedProjector.select(additionEdit, name) }
            if (!isCurrent()) throw CancellationException()
        },
        persistent = true,
    )
    private val wifiDiscovery = WifiDiscoveryCoordinator(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        store = capabilities,
        now = SystemClock::elapsedRealtime,
        isCurrent = currentAccount,
    )
    private val r4 = R4WifiProvisioningCoordinator(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        store = checkpoints,
        now = SystemClock::elapsedRealtime,
        isCurrent = currentAccount,
        sameSavedWifi = wifiDiscovery::sameDevice,
    )
    private val legacy = LegacyWifiProvisioningCoordinator(
        ownerId = session.accountId,
        scope = viewModelScope,
        lan = lan,
        now = SystemClock::elapsedRealtime,
        isCurrent = currentAccount,
        sameSavedWifi = wifiDiscovery::sameDevice,
    )
    val wifi = WifiOnboardingController(
        bluetooth = coordinator,
        wifiDiscovery = wifiDiscovery,
        r4 = r4,
        legacy = legacy,
        reader = PhoneWifiReader(phonePlatform, viewModelScope),
        scope = viewModelScope,
    )
    private val hotspot = HotspotCoordinator(
        scope = viewModelScope,
        platform = hotspotPlatform,
        history = hotspotHistory,
        isCurrent = currentAccount,
    )
    val lanConnection = LanConnectionCoordinator(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        store = wifiDevices,
        lan = lan,
        restore = hotspotPlatform::currentHotspot,
        candidates = candidates,
        now = SystemClock::elapsedRealtime,
        isCurrent = currentAccount,
    )
    private val lanControl = ProjectorLanControl(
        accountId = session.id,
        devices = wifiDevices,
        lan = lan,
        restore = hotspotPlatform::currentHotspot,
        candidates = candidates,
        now = SystemClock::elapsedRealtime,
    )
    val workbenchPower = WorkbenchPowerController(
        wifiAccountId = session.id,
        scope = viewModelScope,
        operations = lanControl,
        isCurrent = currentAccount,
        observe = this::observeWorkbenchPower,
        remember = this::rememberWorkbenchRoute,
    )
    val workbenchProjectionMode = WorkbenchProjectionModeController(
        accountId = session.id,
        scope = viewModelScope,
        operations = ProjectorProjectionModeOperations(
            lan = projectionModeLan,
            network = projectionModeNetwork,
            blocked = this::projectionModeBlocked,
        ),
        isCurrent = ownerNow,
    )
    private val homePresentation = MutableStateFlow(false to false)
    private val appForeground = MutableStateFlow(true)
    private val wifiRecoveryPlan = MutableStateFlow<SavedReconnectPlan?>(null)
    private val automaticWifiPlan: StateFlow<SavedReconnectPlan?> = wifiRecoveryPlan.asStateFlow()
    private val savedWifiReadback = SavedWifiRecovery(
        accountId = session.accountId,
        now = SystemClock::elapsedRealtime,
        lan = lan,
        restore = hotspotPlatform::currentHotspot,
        current = { connection ->
            if (
                coordinator.firmwareCheckBlocked.value ||
                externalWritesBlocked() ||
                workbenchProjectionMode.state.value.switching
            ) {
                // While a firmware check, an external-write block or a projection-mode switch is
                // active, no connection counts as the saved route. This happens without touching
                // wifiDevices.
                false
            } else {
                withContext(Dispatchers.IO) { wifiDevices.isSavedRoute(connection) }
            }
        },
        stationOnly = phonePlatform::isWifiEnabled,
    )
    val savedWifiRecovery = SavedWifiRecoveryController(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        service = savedWifiReadback,
        isCurrent = currentAccount,
        reconnect = coordinator::reconnectSaved,
        restore = this::restoreSavedWifi,
        rejected = { context ->
            if (coordinator.liveConnection.value?.context == context) {
                // savedReconnect is declared further down, so this lambda must not run before that
                // property is initialised. It acts only while the rejected context is still the
                // live connection's, which ignores rejections from an earlier connection.
                savedReconnect.suppress()
                coordinator.rejectSavedIdentity(context)
            }
        },
        remember = { connection, current ->
            rememberWifiRouteHint(connection, current)
            Unit
        },
        now = SystemClock::elapsedRealtime,
    )
    /**
     * Saved reconnect counts as busy when any of these hold: the catalog is not loaded, discovery
     * is scanning or showing results or empty and is not paused, a connect or validation is in
     * progress, the Wi-Fi page is open, or projector power is waiting.
     */
    private val savedReconnect = SavedReconnectController(
        accountId = session.id,
        ownerId = session.accountId,
        scope = viewModelScope,
        isCurrent = currentAccount,
        history = { withContext(Dispatchers.IO) { checkpoints.savedReconnectHistory() } },
        projectorConnected = { coordinator.liveConnection.value?.link?.connected?.value == true },
        busy = {
            val discovery = coordinator.state.value
            !discovery.catalogLoaded ||
                (discovery.phase in setOf(
                    DiscoveryPhase.SCANNING,
                    DiscoveryPhase.RESULTS,
                    DiscoveryPhase.EMPTY,
                ) && !coordinator.discoveryPaused) ||
                discovery.phase in setOf(DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING) ||
                wifi.page.value != WifiPage.CLOSED ||
                coordinator.power.state.value.snapshot.phase == PowerPhase.WAITING
        },
        active = coordinator::isActiveSavedReconnectPlan,
        pause = {
            if (coordinator.savedReconnectPlan.value != null) {
                // Discovery is paused only when the coordinator holds a saved reconnect plan.
                coordinator.pauseDiscovery()
            }
        },
        restore = { plan, isCurrent ->
            val saved = plan.savedWifi
            val edit = selectedProjector.capture(session.id)
            var restored = false
            if (saved != null && edit != null && !externalWritesBlocked()) {
                // A null answer (Wi-Fi state unknown) is treated as connected. Only an explicit
                // false asks for phone Wi-Fi, and then the restore reports false.
                if (phonePlatform.isWifiConnected() != false) {
                    // Any earlier phone Wi-Fi request is cleared before the LAN restore is tried.
                    phoneWifiRequest.value = false
                    restored = lanConnection.restoreOnLogin(saved) {
                        // The restore keeps going only while the account is current and the
                        // selection captured above has not been replaced. A selection change
                        // mid-restore makes it stop.
                        isCurrent() && selectedProjector.isCurrent(edit)
                    }
                    // The search is closed only after a successful restore, so a failed restore
                    // leaves discovery as it was.
                    if (restored) coordinator.closeSearch()
                } else {
                    phoneWifiRequest.value = true
                }
            }
            restored
        },
    )
    val addition = DeviceAdditionController(
        ownerId = session.accountId,
        accountId = session.id,
        scope = viewModelScope,
        discovery = ProjectorAdditionDiscovery(
            scope = viewModelScope,
            transport = transport,
            now = SystemClock::elapsedRealtime,
            isCurrent = currentAccount,
            exclude = {
                coordinator.liveConnection.value
                    ?.takeIf { it.link.connected.value }
                    ?.device
                    ?.let { DiscoveryExclusion(it.address, it.name) }
            },
        ),
        isCurrent = currentAccount,
        check = coordinator::connectAddition,
        prepare = {
            savedWifiRecovery.abandon()
            selectedProjector.beginEdit(session.id)
            homeFlow.value = ProjectorHomeFlow(ProjectorHomeMode.BLUETOOTH, true)
            focusedWorkbench.value = null
            suppressedWorkbench.value = null
            savedReconnect.newDeviceRequested()
            invalidateNetworkSelection()
        },
        closed = { address ->
            if (coordinator.state.value.target?.address == address) {
                // The search is closed only if the closed address is still the coordinator's
                // current target. A search for another device keeps running.
                coordinator.closeSearch()
            }
        },
    )

    private val workbenchInteractions = WorkbenchInteractionController(
        accountId = session.id,
        isCurrent = ownerNow,
        select = this::focusWorkbench,
        clear = this::suppressWorkbench,
        health = coordinator.power::owns,
        power = coordinator.power::stopObserving,
        observePower = workbenchPower::refresh,
    )
    private val homeHistory = ProjectorHomeHistoryReader(
        scope = viewModelScope,
        changes = combine(
            wifiDevices.changes,
            selectedProjector.changes,
            hotspotHistory.changes,
        ) { _, _, _ -> },
        isCurrent = currentAccount,
        load = {
            withContext(Dispatchers.IO) {
                ProjectorHomeHistory(
                    wifiDevices.all(),
                    selectedProjector.current(session.id),
                    hotspotHistory.all(),
                )
            }
        },
    )
    val workbenchRemoval = WorkbenchRemovalController(
        accountId = session.id,
        scope = viewModelScope,
        isCurrent = currentAccount,
        check = this::removeWorkbench,
        collect = this::onWorkbenchRemoved,
    )
    private val settings = MutableStateFlow<DeviceWifiCoordinator?>(null)
    private val deviceWifi: StateFlow<DeviceWifiCoordinator?> = settings.asStateFlow()
    private val verifiedSettingsRoute = MutableStateFlow<WifiDeviceRecord?>(null)
    private val settingsRoute: StateFlow<WifiDeviceRecord?> = verifiedSettingsRoute.asStateFlow()

    /**
     * The kotlinx combine function has typed overloads for at most five flows. That is why the
     * home input is built in three stages of five.
     */
    private val homeData = combine(
        homeHistory.state,
        homeFlow,
        coordinator.state,
        coordinator.liveConnection,
        automaticWifiPlan,
    ) { history, flow, devices, peer, plan ->
        ProjectorHomeInput(
            projectorAccountId = session.id,
            sessionId = session.accountId,
            history = history,
            flow = flow,
            devices = devices,
            peer = peer,
            restore = plan,
        )
    }
    private val homeConnections = combine(
        homeData,
        hotspot.state,
        lanConnection.state,
        coordinator.power.state,
        workbenchPower.state,
    ) { input, hotspotState, lanState, power, workbench ->
        input.copy(hotspot = hotspotState, lan = lanState, power = power, workbench = workbench)
    }
    /**
     * Eager sharing keeps this combination running with or without collectors. It starts from an
     * empty ProjectorHomeUiState until every source has emitted.
     */
    val homeState: StateFlow<ProjectorHomeUiState> = combine(
        homeConnections,
        savedWifiRecovery.state,
        savedReconnect.state,
        focusedWorkbench,
        suppressedWorkbench,
    ) { input, savedWifi, reconnect, focused, suppressed ->
        input.copy(
            savedWifi = savedWifi,
            savedReconnect = reconnect,
            focusedWorkbench = focused,
            suppressedWorkbench = suppressed,
        ).toUiState()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ProjectorHomeUiState())
    private val homeRuntime = ProjectorHomeRuntime(
        accountId = session.id,
        isCurrent = ownerNow,
        presentation = this::setHomePresentation,
        observeWorkbench = workbenchPower::observe,
        observePower = { id, context ->
            coordinator.power.observe(id, context, true)
        },
        forgetPower = coordinator.power::stopObserving,
        remember = this::rememberWorkbenchRoute,
    )
    private val workbenchWifiConfiguration = WorkbenchWifiConfigurationController(
        wifiAccountId = session.id,
        isCurrent = ownerNow,
        configureSavedWifi = { target ->
            savedWifiRecovery.abandon()
            savedReconnect.choose(target.name)
        },
        replaceWifi = {
            savedWifiRecovery.abandon()
            wifi.openForReconfiguration()
        },
    )

    // The registration only holds the view model weakly so it cannot keep it alive.
    private val commandRegistration = WeakReference(this).let { reference ->
        sessionCommands.register(
            accountId = session.id,
            kind = ProjectorSessionKind.PROVISIONING,
            leave = { reference.get()?.cancelActiveDeviceWork() ?: false },
        )
    }

    init {
        // The job completes when viewModelScope is cancelled. The cleanup below runs once, on
        // completion or failure.
        val accountCancellation = viewModelScope.coroutineContext[Job]
        accountCancellation?.invokeOnCompletion {
            commandRegistration.invalidate()
            // This iterates a copy of the set and then clears it, so no controller is left
            // registered after the scope ends.
            powerControls.toList().forEach(ProjectorPowerControlController::close)
            powerControls.clear()
        }
        // The selection store is bound to this session's id and account id before any collector
        // starts reading it.
        selectedProjector.activate(session.id, session.accountId)

        viewModelScope.launch {
            val configuration = combine(
                homeState,
                coordinator.state,
                coordinator.liveConnection,
                coordinator.power.state,
                homePresentation,
            ) { home, devices, peer, power, presentation ->
                WorkbenchWifiConfiguration(home, devices, peer, power, presentation)
            }
            // ownerNow() is sampled when one of the flows emits; it is not observed itself. An
            // auth change alone does not re-emit here; the auth collector below covers that case.
            combine(configuration, coordinator.savedReconnectPlan) { current, plan ->
                current.toInput(plan, ownerNow())
            }.collect(workbenchWifiConfiguration::update)
        }
        viewModelScope.launch {
            combine(addition.state, coordinator.state, wifi.page) { additionState, devices, page ->
                Triple(additionState, devices, page)
            }.collect { (additionState, devices, page) ->
                updateAdditionPresentation(additionState, devices, page)
            }
        }
        viewModelScope.launch {
            val searchPresentation = combine(
                homePresentation,
                coordinator.state.map { it.phase }.distinctUntilChanged(),
            ) { presentation, phase -> presentation to phase }
            val base = combine(
                coordinator.savedReconnectPlan,
                coordinator.liveConnection,
                coordinator.power.state,
                searchPresentation,
                wifi.page,
            ) { plan, peer, power, search, page ->
                SavedWifiRecoveryInput(ownerNow(), plan, peer, power, search, page)
            }
            // The first five inputs go through one combine. The remaining three are chained on one
            // at a time to stay within the five-flow overload.
            combine(
                base,
                r4.state,
                legacy.state,
                workbenchRemoval.state,
                appForeground,
            ) { input, r4State, legacyState, removal, foreground ->
                input.copy(r4 = r4State, legacy = legacyState, removal = removal, foreground = foreground)
            }
                .combine(workbenchProjectionMode.state) { input, mode -> input.copy(projectionMode = mode) }
                .combine(workbenchPower.state) { input, power -> input.copy(workbenchPower = power) }
                .combine(coordinator.firmwareCheckBlocked) { input, blocked ->
                    input.copy(firmwareCheckBlocked = blocked)
                }
                .collect(savedWifiRecovery::update)
        }
        viewModelScope.launch {
            // This mirrors the recovery plan into wifiRecoveryPlan. That value feeds homeData as
            // automaticWifiPlan, so the home state shows the same plan that recovery holds.
            savedWifiRecovery.state.collect { state ->
                wifiRecoveryPlan.value = state.plan
            }
        }
        viewModelScope.launch {
            // distinctUntilChanged makes onDiscoveryPhase run once per phase change, not on every
            // discovery state update.
            coordinator.state
                .map { it.phase }
                .distinctUntilChanged()
                .collect { phase -> onDiscoveryPhase(phase) }
        }
        viewModelScope.launch {
            // Device work is cancelled on every auth emission once the session stops matching.
            // This can therefore run more than once for one sign-out.
            auth.collect {
                if (!ownerNow()) cancelActiveDeviceWork()
            }
        }
    }

}
