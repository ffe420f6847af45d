/*
 * Holds the projector state for one signed-in account session. Every coordinator and controller
 * here is built with that session's id and account plus an owner check, so work for a session that
 * is no longer the signed-in one is refused or cancelled. Bluetooth discovery and connection,
 * Wi-Fi onboarding, hotspot and LAN routes, saved-network recovery, power and removal each have
 * their own controller, and their callbacks are wired back into this view model's methods. Their
 * state flows are combined in three stages into one home UI state. Collectors started in init feed
 * derived inputs to the Wi-Fi configuration, presentation and saved-Wi-Fi recovery controllers,
 * and deactivate tears everything down when the view model is cleared.
 */
package vip.artpanda.android.projector

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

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
import kotlinx.coroutines.withTimeoutOrNull

import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.projection.ProjectionDeviceWifiHint
import vip.artpanda.android.projection.ProjectionWifiSnapshot

// View model behind the projector screens. It keeps recovery plans, device
// stores, platform helpers, coordinators and controllers, and the flows that
// carry their state.
// Wires the coordinators, controllers and flows that the view model owns and starts its
// collectors.
internal class DeviceViewModel(
    val session: AccountSession,
    auth: StateFlow<AuthUiState>,
    private val transport: BluetoothTransport,
    val catalog: DeviceCatalogStore,
    val capabilities: WifiScanCapabilityStore,
    val checkpoints: WifiTransactionStore,
    private val lan: ProjectorDeviceLan,
    val phonePlatform: PhoneWifiPlatform,
    private val hotspotPlatform: HotspotPlatform,
    val hotspotHistory: HotspotHistoryStore,
    val wifiDevices: WifiDeviceStore,
    private val candidates: () -> List<String>,
    val selectedProjector: SelectedProjectorStore,
    private val sessionCommands: ProjectorSessionCommands = ProjectorSessionCommands.shared,
    private val externalWritesBlocked: () -> Boolean = { false },
    projectionModeLan: ProjectorProjectionModeLan? = lan as? ProjectorProjectionModeLan,
    projectionModeNetwork: () -> ProjectionWifiSnapshot,
    wifiRemovalTickets: WifiRemovalStore? = null,
) : ViewModel() {
    // True only while the auth flow's session has both the same session id and the same account id
    // as the session this view model was built for; a signed-out state with a null session gives
    // false.
    val ownerNow: () -> Boolean = {
        val current = auth.value.session
        current != null && current.id == session.id && current.accountId == session.accountId
    }
    // Suspending form of ownerNow for controllers that take a suspend check; it reads the same
    // auth value and does not suspend itself.
    val currentAccount: suspend () -> Boolean = { ownerNow() }
    // Power-control controllers handed out by createPowerControl; they are closed and cleared on
    // deactivate and also when the scope's job completes, and closePowerControl removes one early.
    private val powerControls = mutableSetOf<ProjectorPowerControlController>()
    // Which home mode is shown and whether a device is being replaced; the default value is the
    // plain home, and the search and selection methods below reset or copy it.
    val homeFlow = MutableStateFlow(ProjectorHomeFlow())
    // Name of the workbench device the user chose last; cleared when a new Bluetooth device is
    // selected and after a firmware cache reset.
    private val focusedWorkbench = MutableStateFlow<String?>(null)
    private val focusedWorkbenchName: StateFlow<String?> = focusedWorkbench.asStateFlow()
    // Name of a workbench device kept out of automatic reconnect; set when it is disconnected,
    // prepared for connection or torn down, and cleared on a new choice.
    private val suppressedWorkbench = MutableStateFlow<String?>(null)
    private val suppressedWorkbenchName: StateFlow<String?> = suppressedWorkbench.asStateFlow()
    // Set when a saved-network restore or a LAN reconnect needs the phone on Wi-Fi first; cleared
    // by dismissPhoneWifiPrompt, invalidateNetworkSelection and deactivate.
    val phoneWifiRequest = MutableStateFlow(false)
    val needsPhoneWifi: StateFlow<Boolean> = phoneWifiRequest.asStateFlow()

    // Bluetooth discovery, connection and power coordinator; its state and liveConnection flows
    // feed most of the home state and recovery inputs below.
    val coordinator = DeviceCoordinator(
        sessionId = session.id,
        accountId = session.accountId,
        scope = viewModelScope,
        transport = transport,
        catalogStore = catalog,
        elapsed = SystemClock::elapsedRealtime,
        isCurrentSession = currentAccount,
        // Keeps the chosen projector in the selection and cancels the connection once the
        // account or the selection is no longer current.
        onAdded = { name, address, isCurrent ->
            if (!isCurrent()) throw CancellationException()
            val edit = selectedProjector.beginEdit(session.id) ?: throw CancellationException()
            val result = withContext(Dispatchers.IO) { selectedProjector.retainForBluetoothAddition(session.id, name, address, edit) }
            if (!result || !isCurrent()) throw CancellationException()
        },
    )
    // Wi-Fi scan coordinator that records scan capabilities for this account; in this class it is
    // only handed to the onboarding controller.
    private val wifiDiscovery = WifiDiscoveryCoordinator(
        session = session.id,
        account = session.accountId,
        scope = viewModelScope,
        capabilities = capabilities,
        elapsed = SystemClock::elapsedRealtime,
        isCurrentAccount = currentAccount,
    )
    // Provisioning coordinator that records its steps in the transaction store; while it is busy
    // or has a pending transaction it blocks firmware upgrades and marks provisioning as pending
    // for saved-Wi-Fi recovery.
    private val r4 = R4WifiProvisioningCoordinator(
        session = session.id,
        account = session.accountId,
        scope = viewModelScope,
        checkpoints = checkpoints,
        elapsed = SystemClock::elapsedRealtime,
        isCurrentAccount = currentAccount,
    )
    // Provisioning coordinator that works over the LAN; while it is busy, or failed with a
    // check-device-status recovery, firmware upgrades are blocked.
    private val legacy = LegacyWifiProvisioningCoordinator(
        account = session.accountId,
        scope = viewModelScope,
        lan = lan,
        elapsed = SystemClock::elapsedRealtime,
        isCurrentAccount = currentAccount,
    )
    // Onboarding controller over discovery, both provisioning paths and the phone's Wi-Fi reader;
    // any page but CLOSED makes automatic reconnect busy and blocks firmware upgrades, shutdown
    // and workbench Wi-Fi configuration.
    val wifi = WifiOnboardingController(
        devices = coordinator,
        discovery = wifiDiscovery,
        r4 = r4,
        legacy = legacy,
        phone = PhoneWifiReader(phonePlatform, viewModelScope),
        scope = viewModelScope,
    )
    // Tracks the phone's hotspot connection and hotspot history; its connectedSsid decides whether
    // chooseWorkbenchDevice verifies a hotspot directly.
    val hotspot = HotspotCoordinator(
        scope = viewModelScope,
        platform = hotspotPlatform,
        history = hotspotHistory,
        isCurrentAccount = currentAccount,
    )
    // Finds and verifies a projector on the LAN from the saved Wi-Fi records, the phone's current
    // SSID and the candidate addresses; its ready record is one of the two records
    // acceptVerifiedLan accepts.
    val lanConnection = LanConnectionCoordinator(
        session = session.id,
        account = session.accountId,
        scope = viewModelScope,
        store = wifiDevices,
        lan = lan,
        phoneSsid = hotspotPlatform::currentSsid,
        candidates = candidates,
        elapsed = SystemClock::elapsedRealtime,
        isCurrentAccount = currentAccount,
    )
    // LAN operations for the workbench power controller, built from the same store, LAN and
    // candidates as lanConnection but with no account check passed in.
    val lanControl = ProjectorLanControl(
        session = session.id,
        store = wifiDevices,
        lan = lan,
        phoneSsid = hotspotPlatform::currentSsid,
        candidates = candidates,
        elapsed = SystemClock::elapsedRealtime,
    )
    // Observes and controls the workbench device's power over the LAN; before a Bluetooth shutdown
    // it calls prepareShutdown, and a Wi-Fi route it verifies goes to saved-Wi-Fi recovery through
    // reconcileSavedWifi.
    val workbenchPower = WorkbenchPowerController(
        session = session.id,
        scope = viewModelScope,
        operations = lanControl,
        currentAccount = currentAccount,
        prepareBluetooth = this::prepareShutdown,
        onVerifiedWifi = this::reconcileSavedWifi,
    )
    // Switches the projection mode over the LAN; its writes are refused while
    // projectionWritesBlocked is true, and a switch in progress also stops saved-Wi-Fi probes.
    val workbenchProjectionMode = WorkbenchProjectionModeController(
        session = session.id,
        scope = viewModelScope,
        operations = ProjectorProjectionModeOperations(
            lan = projectionModeLan,
            network = projectionModeNetwork,
            writesBlocked = this::projectionWritesBlocked,
        ),
        currentAccount = ownerNow,
    )
    // Original and paused observation while a workbench removal is busy.
    private var removalPowerPause: Pair<WorkbenchObservation, WorkbenchObservation>? = null
    // Live connection context for which connectedRecoveryPlan was built; recoveryPlanFor compares
    // against it to decide whether to rebuild.
    private var recoveryContext: PowerContext? = null
    // Plan cached by recoveryPlanFor for that context; dropped when there is no peer and after a
    // firmware cache reset.
    private var connectedRecoveryPlan: SavedReconnectPlan? = null
    // Grows by one on each closeDeviceWifi. A settings coordinator captures the value when opened
    // and counts as current only while it still matches: opened at 3, a close makes it 4, so the
    // old coordinator's callbacks see 3 != 4 and do nothing.
    internal var settingsRevision = 0L
    // Home screen flags as last given to presentHome: first is foreground, second is blocked.
    private val homePresentation = MutableStateFlow(false to false)
    // Whether the app itself is in the foreground; fed into the saved-Wi-Fi recovery input and set
    // by presentApp.
    private val appForeground = MutableStateFlow(true)
    // Automatic Wi-Fi reconnect plan, exposed read-only as automaticWifiPlan; within this class it
    // is only reset to null after a firmware cache reset.
    val wifiRecoveryPlan = MutableStateFlow<SavedReconnectPlan?>(null)
    val automaticWifiPlan: StateFlow<SavedReconnectPlan?> = wifiRecoveryPlan.asStateFlow()
    // Reads a saved Wi-Fi route back from a live peer over the LAN; mayProbe decides per
    // connection whether any probe is allowed, and the phone's Wi-Fi state and SSID come from the
    // platforms.
    private val savedWifiReadback = SavedWifiRecovery(
        account = session.accountId,
        elapsed = SystemClock::elapsedRealtime,
        lan = lan,
        phoneSsid = hotspotPlatform::currentSsid,
        mayProbe = { connection ->
            if (
                coordinator.firmwareCheckBlocked.value ||
                externalWritesBlocked() ||
                workbenchProjectionMode.state.value.switching
            ) {
                // While a firmware check, an external-write block or a projection-mode switch is
                // active, no connection counts as the saved route. This happens without touching
                // the checkpoints.
                false
            } else {
                // A live peer is read unless a Wi-Fi set-up of it is still pending (its checkpoint).
                withContext(Dispatchers.IO) { SavedWifiCheckpointAbsent(this@DeviceViewModel, connection)(this) }
            }
        },
        phoneWifiConnected = phonePlatform::isWifiConnected,
    )
    // Recovers a saved Wi-Fi route for the live Bluetooth peer. Identity is confirmed with the
    // coordinator only when a device id is known, a verified route is stored by
    // rememberRecoveredWifi, and a route hint goes to rememberWifiRouteHint with the controller's
    // own currency check.
    val savedWifiRecovery = SavedWifiRecoveryController(
        session = session.id,
        account = session.accountId,
        scope = viewModelScope,
        operations = savedWifiReadback,
        currentAccount = currentAccount,
        confirmIdentity = { context, deviceId -> deviceId != null && coordinator.confirmIdentity(context, deviceId) },
        onVerified = this::rememberRecoveredWifi,
        onIdentityMismatch = { context ->
            if (coordinator.liveConnection.value?.context == context) {
                // Only a mismatch on the current live context is acted on: reconnect is suppressed
                // before the coordinator rejects that context's saved identity, and a mismatch
                // reported for an older context is ignored.
                savedReconnect.suppress()
                coordinator.rejectSavedIdentity(context)
            }
        },
        onRouteHint = { connection, current ->
            rememberWifiRouteHint(connection, current)
            Unit
        },
        elapsed = SystemClock::elapsedRealtime,
    )
    // Reconnects a saved device automatically. History loads on the IO dispatcher. It counts as
    // busy while the catalog is not loaded, while an unpaused search shows scanning, results or
    // empty, while connecting or validating, while onboarding is open, or while a power action
    // waits; a RESULTS phase with discovery paused does not make it busy by itself.
    val savedReconnect = SavedReconnectController(
        session = session.id,
        account = session.accountId,
        scope = viewModelScope,
        currentAccount = currentAccount,
        history = { withContext(Dispatchers.IO) { SavedReconnectLoader(this@DeviceViewModel)(this) } },
        live = { coordinator.liveConnection.value?.link?.connected?.value == true },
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
        connect = coordinator::reconnectSavedPlan,
        pauseOwnedDiscovery = {
            if (coordinator.savedReconnectPlan.value != null) {
                // Discovery is paused only while the coordinator holds a saved reconnect plan.
                coordinator.pauseDiscovery()
            }
        },
        restoreLan = { plan, isCurrent ->
            val saved = plan.savedWifi
            val edit = selectedProjector.capture(session.id)
            var restored = false
            if (saved != null && edit != null && !externalWritesBlocked()) {
                // A null Wi-Fi state is treated like connected; only an explicit false asks the
                // phone to join Wi-Fi instead of restoring.
                if (phonePlatform.isWifiConnected() != false) {
                    phoneWifiRequest.value = false
                    // The restore keeps going only while both the caller and the captured
                    // selection edit are current; any later beginEdit makes accepts false.
                    restored = lanConnection.restoreOnLogin(saved) {
                        isCurrent() && selectedProjector.accepts(edit)
                    }
                    // A successful restore closes the Bluetooth search.
                    if (restored) coordinator.closeSearch()
                } else {
                    // The LAN restore is skipped, so the result stays false, and the phone is
                    // asked to join Wi-Fi.
                    phoneWifiRequest.value = true
                }
            }
            restored
        },
    )
    // Adds a new device over Bluetooth. Discovery excludes the device already linked on the live
    // connection, and choosing one drops saved-Wi-Fi recovery, starts a fresh selection edit,
    // resets the home to the Bluetooth flow in replacing mode, clears focus and suppression and
    // invalidates the network selection.
    val addition = DeviceAdditionController(
        account = session.accountId,
        login = session.id,
        scope = viewModelScope,
        discovery = ProjectorAdditionDiscovery(
            scope = viewModelScope,
            transport = transport,
            elapsed = SystemClock::elapsedRealtime,
            currentAccount = currentAccount,
            exclusion = {
                coordinator.liveConnection.value
                    ?.takeIf { it.link.connected.value }
                    ?.device
                    ?.let { DiscoveryExclusion(it.address, it.name) }
            },
        ),
        currentAccount = currentAccount,
        connect = coordinator::connectToDiscoverySelection,
        onSelected = {
            savedWifiRecovery.abandon()
            selectedProjector.beginEdit(session.id)
            homeFlow.value = ProjectorHomeFlow(ProjectorHomeMode.BLUETOOTH, true)
            focusedWorkbench.value = null
            suppressedWorkbench.value = null
            savedReconnect.newDeviceRequested()
            invalidateNetworkSelection()
        },
        finishSelected = { address ->
            if (coordinator.state.value.target?.address == address) {
                // The search closes only when the finished address is still the coordinator's
                // target, so finishing an older selection leaves a newer search open.
                coordinator.closeSearch()
            }
        },
    )

    // Maps workbench interactions to prepareWorkbenchConnection, chooseWorkbenchDevice and the
    // coordinator's dashboard wake; a started wake refreshes workbench power. It uses the
    // synchronous owner check.
    val workbenchInteractions = WorkbenchInteractionController(
        session = session.id,
        currentAccount = ownerNow,
        prepareConnection = this::prepareWorkbenchConnection,
        choose = this::chooseWorkbenchDevice,
        wake = coordinator.power::confirmDashboardWake,
        stopWake = coordinator.power::removeObserver,
        wakeStarted = workbenchPower::refresh,
    )
    // Rereads the home history whenever any of the three stores reports a change; the combine
    // drops the values and only serves as a trigger.
    val homeHistory = ProjectorHomeHistoryReader(
        scope = viewModelScope,
        changes = combine(
            wifiDevices.changes,
            selectedProjector.changes,
            hotspotHistory.changes,
        ) { _, _, _ -> },
        currentAccount = currentAccount,
        read = {
            withContext(Dispatchers.IO) {
                // Snapshot of this session's Wi-Fi records, its selected projector and the hotspot
                // history, all read together on the IO dispatcher.
                ProjectorHomeHistory(
                    wifiDevices.records(session.id),
                    selectedProjector.snapshot(session.id),
                    hotspotHistory.read(),
                )
            }
        },
    )
    // Confirms and runs removal of a workbench device; a confirmed removal runs
    // forgetConfirmedDevice, and busy changes pause or restore the power observation.
    val workbenchRemoval = WorkbenchRemovalController(
        session = session.id,
        scope = viewModelScope,
        currentAccount = currentAccount,
        onConfirmed = this::forgetConfirmedDevice,
        onBusyChanged = this::removalBusyChanged,
    )
    /** Clears the Wi-Fi a removed device saved, over the LAN, before its local records go. */
    private val wifiRemoval = wifiRemovalTickets?.let { tickets ->
        (lan as? ProjectorWifiRemovalLan)?.let {
            // Built only when removal tickets are given and the LAN also supports Wi-Fi removal;
            // otherwise it is null and forgetConfirmedDevice skips the LAN step.
            ProjectorWifiRemoval(session.id, session.accountId, wifiDevices, tickets, it, hotspotPlatform::currentSsid, SystemClock::elapsedRealtime, writesBlocked = externalWritesBlocked)
        }
    }
    // The one open device Wi-Fi settings coordinator, or null; openDeviceWifi replaces it and
    // closeDeviceWifi deactivates it.
    private val settings = MutableStateFlow<DeviceWifiCoordinator?>(null)
    val deviceWifi: StateFlow<DeviceWifiCoordinator?> = settings.asStateFlow()
    // LAN route verified by the open settings coordinator; acceptVerifiedLan also accepts a record
    // equal to this one.
    private val verifiedSettingsRoute = MutableStateFlow<WifiDeviceRecord?>(null)
    val settingsRoute: StateFlow<WifiDeviceRecord?> = verifiedSettingsRoute.asStateFlow()

    // First stage of the home state: history, flow, coordinator state, live peer and automatic
    // plan become one input. The typed combine overloads take at most five flows, so the input is
    // built in three stages.
    private val homeData = combine(
        homeHistory.state,
        homeFlow,
        coordinator.state,
        coordinator.liveConnection,
        automaticWifiPlan,
    ) { history, flow, devices, peer, plan ->
        ProjectorHomeInput(
            session = session.id,
            account = session.accountId,
            history = history,
            flow = flow,
            devices = devices,
            peer = peer,
            plan = plan,
        )
    }
    // Second stage: adds the hotspot, LAN connection and both power states to the input.
    private val homeConnections = combine(
        homeData,
        hotspot.state,
        lanConnection.state,
        coordinator.power.state,
        workbenchPower.state,
    ) { input, hotspotState, lanState, power, workbench ->
        combineHomeInput(input, hotspotState, lanState, power, workbench)
    }
    // Third stage adds recovery, reconnect, focus and suppression, then derives the UI state.
    // Eager sharing keeps the value current without collectors, which cancelActiveDeviceWork
    // relies on when it reads the selected workbench name.
    val homeState: StateFlow<ProjectorHomeUiState> = combine(
        homeConnections,
        savedWifiRecovery.state,
        savedReconnect.state,
        focusedWorkbench,
        suppressedWorkbench,
    ) { input, savedWifi, reconnect, focused, suppressed ->
        ProjectorHomePresentation.derive(
            input.copy(
                recovery = savedWifi,
                reconnect = reconnect,
                focused = focused,
                suppressed = suppressed,
            ),
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ProjectorHomeUiState())
    // Runs the interactive home: it reports presentation through presentHome, forwards LAN power
    // observations to workbenchPower, observes Bluetooth power on the coordinator and reconnects
    // LAN records through reconnectLan; its interactive flag gates prepareHomeProjection.
    val homeRuntime = ProjectorHomeRuntime(
        session = session.id,
        currentAccount = ownerNow,
        presentRecovery = this::presentHome,
        observeLan = { observation -> observation?.let(workbenchPower::update) },
        observeBluetooth = { id, context ->
            coordinator.power.observe(id, context, true)
        },
        stopBluetooth = coordinator.power::removeObserver,
        reconnectLan = this::reconnectLan,
    )
    // Handles a request to configure a workbench device's Wi-Fi; both paths drop saved-Wi-Fi
    // recovery first, then either reconnect the target by name or reopen onboarding for
    // reconfiguration. Most selection changes cancel it.
    private val workbenchWifiConfiguration = WorkbenchWifiConfigurationController(
        session = session.id,
        currentAccount = ownerNow,
        reconnect = { target ->
            savedWifiRecovery.abandon()
            savedReconnect.choose(target.name)
        },
        open = {
            savedWifiRecovery.abandon()
            wifi.openForReconfiguration()
        },
    )

    // The registration only holds the view model weakly so it cannot keep it alive.
    private val commandRegistration = WeakReference(this).let { reference ->
        sessionCommands.register(
            session = session.id,
            kind = ProjectorSessionKind.PROVISIONING,
            cancel = { reference.get()?.cancelActiveDeviceWork() ?: false },
        )
    }

    // The scope's job is looked up first so cleanup also runs when the scope ends, and the
    // session's selection is activated before the collectors are launched.
    init {
        // viewModelScope's job completes when the view model is cleared; the handler then
        // invalidates the session-command registration and closes every tracked power control.
        val accountCancellation = viewModelScope.coroutineContext[Job]
        accountCancellation?.invokeOnCompletion {
            commandRegistration.invalidate()
            // Iterating a copy keeps the loop valid if the set changes while controllers close.
            powerControls.toList().forEach(ProjectorPowerControlController::close)
            powerControls.clear()
        }
        // Binds the selected-projector store to this session and account; deactivate releases it
        // by session id.
        selectedProjector.activate(session.id, session.accountId)

        // Keeps the workbench Wi-Fi configuration input in step with home, discovery, live peer,
        // power and presentation. The recovery plan id is read at each emission rather than
        // combined, so a plan change alone does not re-emit.
        viewModelScope.launch {
            val configuration = combine(
                homeState,
                coordinator.state,
                coordinator.liveConnection,
                coordinator.power.state,
                homePresentation,
            ) { home, devices, peer, power, presentation ->
                WorkbenchConfigurationBuilder()(home, devices, peer, power, presentation)
                    .copy(recoveryPlanId = coordinator.savedReconnectPlan.value?.id)
            }
            configuration.collect(workbenchWifiConfiguration::update)
        }
        // Feeds the addition sheet state, discovery state and onboarding page, mapped to a
        // presentation pair, to a collector bound to this view model.
        viewModelScope.launch {
            combine(addition.state, coordinator.state, wifi.page) { additionState, devices, page ->
                PresentationPairMapper()(additionState, devices, page)
            }.collect(OwnerPresentationCollector<Unit>(this@DeviceViewModel))
        }
        // Builds the saved-Wi-Fi recovery input in layers and pushes every result to
        // savedWifiRecovery.update.
        viewModelScope.launch {
            // Search visibility is deduplicated so other discovery changes do not re-emit this
            // pair.
            val searchPresentation = combine(
                homePresentation,
                coordinator.state.map { it.searchVisible }.distinctUntilChanged(),
            ) { presentation, searchVisible -> presentation to searchVisible }
            // Base input from the reconnect plan, live peer, power, search presentation and
            // onboarding page.
            val base = combine(
                coordinator.savedReconnectPlan,
                coordinator.liveConnection,
                coordinator.power.state,
                searchPresentation,
                wifi.page,
            ) { plan, peer, power, search, page ->
                BaseRecoveryInputBuilder(this@DeviceViewModel)(plan, peer, power, search, page)
            }
            // Adds blocks in order: a busy removal, pending provisioning (R4 busy or holding a
            // pending transaction, or legacy busy), app foreground, then projection mode,
            // workbench power and the firmware check; each later combine re-emits when its own
            // flow changes.
            combine(
                base,
                r4.state,
                legacy.state,
                workbenchRemoval.state,
                appForeground,
            ) { input, r4State, legacyState, removal, foreground ->
                BlockedMerger()(input, removal.busy).copy(
                    provisioningPending = r4State.busy || r4State.pending != null || legacyState.busy,
                    appForeground = foreground,
                )
            }
                .combine(workbenchProjectionMode.state) { input, mode -> ProjectionModeBlocker()(input, mode) }
                .combine(workbenchPower.state) { input, power -> PowerBlocker()(input, power) }
                .combine(coordinator.firmwareCheckBlocked) { input, blocked -> BlockedMerger()(input, blocked) }
                .collect(savedWifiRecovery::update)
        }
        // Passes each saved-Wi-Fi recovery state to a collector bound to this view model.
        viewModelScope.launch { savedWifiRecovery.state.collect(WifiRecoveryCollector(this@DeviceViewModel)) }
        // Watches the auth flow for this view model's session.
        viewModelScope.launch { watchSession(auth, this@DeviceViewModel) }
        // A saved device is looked for again once the catalog has loaded.
        viewModelScope.launch { coordinator.state.map { it.catalogLoaded }.distinctUntilChanged().collect(SavedReconnectCollector(this@DeviceViewModel)) }
        // A move to IDLE ends the device search flow; distinctUntilChanged makes repeated states
        // in one phase run it once.
        viewModelScope.launch {
            coordinator.state
                .map { it.phase }
                .distinctUntilChanged()
                .collect { phase -> onDiscoveryPhase(phase) }
        }
        // Every auth change re-checks ownership; once it is lost, active device work is torn down
        // with sessionLost set, which bypasses the owner check in cancelActiveDeviceWork.
        viewModelScope.launch {
            auth.collect {
                if (!ownerNow()) cancelActiveDeviceWork(sessionLost = true)
            }
        }
    }

    val accountSessionId: String
        get() = session.id

    fun ownsCurrentAccount(): Boolean = ownerNow()

    // Reads device info from the live Bluetooth peer to give projection a device id and LAN
    // address. It returns null with no owned, linked peer for this device, or when the read fails
    // or takes longer than 2000 ms; cancellation is rethrown rather than turned into null.
    suspend fun projectionNetworkHint(deviceId: String): ProjectionDeviceWifiHint? {
        val peer = coordinator.liveConnection.value ?: return null
        if (!ownerNow() || !peer.link.connected.value) return null
        // The verified id is preferred; the saved id counts only when no verified id exists.
        if ((peer.verifiedDeviceId ?: peer.savedDeviceId) != deviceId) return null
        val info = try {
            withTimeoutOrNull(2000L) { peer.readDeviceInfo() }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            null
        } ?: return null
        // The peer may have changed or dropped during the read, so ownership, context and link are
        // checked again afterwards.
        if (ownerNow() &&
            coordinator.liveConnection.value?.context == peer.context &&
            peer.link.connected.value
        ) {
            val actual = ProjectorProtocol.normalizeId(info.deviceId)
            // A device reporting a different id than the one asked for is an identity error, not a
            // null result.
            if (actual != deviceId) throw LanException(LanError.IDENTITY_MISMATCH)
            val ipAddress = info.ipAddress
            // These addresses are not usable as a LAN route.
            val route = if (ipAddress == "0.0.0.0" || ipAddress == "192.168.68.1") null else ipAddress
            return ProjectionDeviceWifiHint(actual, route)
        }
        // Reached when the owner, context or link changed during the read.
        throw LanException(LanError.TARGET_CHANGED)
    }

    // Projection-mode writes are blocked by the firmware check or by anything that blocks firmware
    // upgrades.
    fun projectionWritesBlocked(): Boolean =
        coordinator.firmwareCheckBlocked.value || firmwareUpgradeBlocked()

    // True when any of these holds: not the owner, external writes blocked, onboarding open,
    // removal busy, R4 busy or pending, legacy busy, or legacy FAILED with a check-device-status
    // recovery; a legacy FAILED phase with any other recovery does not block.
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

    // Clears both this view model's prompt flag and the recovery controller's own prompt.
    fun dismissPhoneWifiPrompt() {
        phoneWifiRequest.value = false
        savedWifiRecovery.dismissPhoneWifiPrompt()
    }

    /** Keeps one recovery plan per live connection context; a new context rebuilds it. */
    internal fun recoveryPlanFor(plan: SavedReconnectPlan?, peer: WifiLiveConnection?): SavedReconnectPlan? {
        // No peer drops the cache and passes the given plan through unchanged.
        if (peer == null) {
            recoveryContext = null
            connectedRecoveryPlan = null
            return plan
        }
        // The plan is rebuilt only when the context changes; for the same context the cached plan
        // is returned even if a different plan is passed.
        if (recoveryContext != peer.context) {
            recoveryContext = peer.context
            // The device id comes from verification, then the saved id, then a catalog entry with
            // the same Bluetooth address, and may stay null.
            val known = peer.verifiedDeviceId
                ?: peer.savedDeviceId
                ?: coordinator.state.value.catalog.devices
                    .firstOrNull { it.address == peer.device.address }
                    ?.deviceId
            // With no given plan, one is made from the peer: its name twice, its address, the
            // known id, the first history network matching that id (none when the id is null) and
            // the account.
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

    // Hands a LAN address reported for this peer to the saved-Wi-Fi readback, together with a
    // check for whether the phone is on the same network.
    internal fun offerFirmwareWifiRoute(
        peer: WifiLiveConnection,
        address: String,
        onSameNetwork: () -> Boolean,
    ) {
        savedWifiReadback.offerFirmwareRoute(peer, address, onSameNetwork)
    }

    // Lets saved-Wi-Fi recovery reconcile with a route the power controller verified.
    private fun reconcileSavedWifi(record: WifiDeviceRecord) {
        savedWifiRecovery.reconcile(record)
    }

    // Stores a recovered route: the Wi-Fi record, the hotspot as explicitly allowed if history had
    // forgotten it, and the selected projector. Any failed check or refused guarded write throws
    // CancellationException, so the caller is cancelled rather than given a result.
    suspend fun rememberRecoveredWifi(
        connection: ProjectorNetworkConnection,
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
    ) {
        if (!currentAccount()) throw CancellationException()
        if (!isCurrent()) throw CancellationException()
        // The calling job is captured so guarded writes stop once it is cancelled.
        val recoveryJob = coroutineContext[Job]
        val peer = coordinator.liveConnection.value ?: throw CancellationException()
        // A new edit starts here; any later beginEdit makes this one stale and its selection save
        // fails.
        val edit = selectedProjector.beginEdit(session.id)
            ?: throw CancellationException()

        // Guarded writes only go through while this recovery still owns the live, selected connection.
        fun permitted(): Boolean =
            (recoveryJob?.isActive ?: true) &&
                ownerNow() &&
                selectedProjector.accepts(edit) &&
                coordinator.liveConnection.value?.context == peer.context &&
                peer.link.connected.value

        // The writes run on IO, but isCurrent is evaluated on the main dispatcher.
        withContext(Dispatchers.IO) {
            val current = withContext(Dispatchers.Main.immediate) { isCurrent() }
            if (!current) throw CancellationException()
            val previous = wifiDevices.forDevice(session.id, record.identity.deviceId)
            // A record without a router SSID keeps the one already saved for the device: saved
            // "Home" and new null gives "Home"; a non-null new value wins.
            val retained = if (record.routerSsid == null) {
                record.copy(routerSsid = previous?.routerSsid)
            } else {
                record
            }
            // The hotspot is re-allowed only when history marks it forgotten; a null result from
            // the guarded update means the guard refused.
            if (hotspotHistory.read().isForgotten(record.hotspotSsid)) {
                if (hotspotHistory.updateGuarded({ permitted() }) {
                        it.allowExplicit(record.hotspotSsid)
                    } == null
                ) {
                    throw CancellationException()
                }
            }
            // The record save re-runs the full guard and is refused once the job, owner, edit,
            // context or link changes.
            if (!wifiDevices.saveGuarded(
                    session.id,
                    retained,
                    { permitted() },
                )
            ) {
                throw CancellationException()
            }
            // The selection save is tied to the edit; a false result cancels like the guarded
            // writes.
            if (!selectedProjector.save(
                    session.id,
                    SelectedProjectorSnapshot(
                        name = connection.device.name,
                        ssid = connection.ssid,
                        ipAddress = connection.ipAddress,
                        deviceId = connection.deviceId,
                        peer = connection.device.address,
                        verifiedAtMillis = System.currentTimeMillis(),
                    ),
                    edit,
                )
            ) {
                throw CancellationException()
            }
        }
    }

    // Before connecting to a workbench device, suppresses it for automatic reconnect and drops any
    // network selection in progress.
    fun prepareWorkbenchConnection(name: String) {
        if (!ownerNow()) return
        workbenchWifiConfiguration.cancel()
        suppressedWorkbench.value = name
        savedReconnect.suppress()
        invalidateNetworkSelection()
    }

    // Switches the home to the chosen workbench device: drops recovery, starts a fresh selection
    // edit, resets the home flow, focuses the name and clears suppression.
    fun chooseWorkbenchDevice(name: String) {
        if (!ownerNow()) return
        workbenchWifiConfiguration.cancel()
        savedWifiRecovery.abandon()
        selectedProjector.beginEdit(session.id)
        homeFlow.value = ProjectorHomeFlow()
        focusedWorkbench.value = name
        suppressedWorkbench.value = null
        invalidateNetworkSelection()
        // Pending hotspot work is cancelled before the name is compared with the hotspot the phone
        // has joined.
        hotspot.cancelPendingWork()
        // The device whose hotspot the phone has joined is connected there, verified at its hotspot
        // address, as the hotspot card's "核验并连接设备" does; any other goes to the saved reconnect.
        if (name == hotspot.state.value.connectedSsid) verifyHotspot(name) else savedReconnect.choose(name)
    }

    // Opens the Bluetooth search in replacing mode; unlike choosing an addition, focus is kept and
    // the network selection is not invalidated.
    fun newDeviceSearchRequested() {
        if (!ownerNow()) return
        workbenchWifiConfiguration.cancel()
        savedWifiRecovery.abandon()
        selectedProjector.beginEdit(session.id)
        homeFlow.value = ProjectorHomeFlow(ProjectorHomeMode.BLUETOOTH, replacing = true)
        suppressedWorkbench.value = null
        savedReconnect.newDeviceRequested()
    }

    // With a linked peer only the replacing flag is cleared and the mode kept; without one the
    // home flow returns to default.
    fun finishDeviceSearch() {
        if (!ownerNow()) return
        val connected = coordinator.liveConnection.value?.link?.connected?.value == true
        homeFlow.value = if (connected) {
            homeFlow.value.copy(replacing = false)
        } else {
            ProjectorHomeFlow()
        }
    }

    // Records the route of a freshly set-up connection with no extra currency check, then ends the
    // search.
    suspend fun completeWifiSetup(connection: ProjectorNetworkConnection) {
        rememberWifiRouteHint(connection) { true }
        finishDeviceSearch()
    }

    // Accepts a LAN record verified in hotspot mode as the selected projector. It returns at once
    // unless the owner holds it, the home is in hotspot mode with no addition sheet shown, and the
    // record is valid and still the ready or settings route; the save runs on IO in the view model
    // scope.
    fun acceptVerifiedLan(record: WifiDeviceRecord, onFailure: () -> Unit) {
        // The record is still the one the owner is acting on.
        fun current(): Boolean =
            ownerNow() &&
                (lanConnection.state.value.ready == record || settingsRoute.value == record)

        if (!ownerNow() || homeFlow.value.mode != ProjectorHomeMode.HOTSPOT || addition.state.value.presented) return
        if (!record.valid || !current()) return
        // A live peer is used only when linked and identified as the record's device.
        val peer = coordinator.liveConnection.value?.takeIf { live ->
            live.link.connected.value &&
                (live.verifiedDeviceId ?: live.savedDeviceId) == record.identity.deviceId
        }
        // With no matching peer, when the coordinator retains the verified LAN for this id, no
        // snapshot is saved here.
        if (peer == null && coordinator.retainForVerifiedLan(record.identity.deviceId)) return
        val edit = selectedProjector.beginEdit(session.id) ?: return
        // The name falls back to the hotspot SSID; the router SSID falls back to the hotspot SSID
        // only for that one address and is empty otherwise; the peer address is null without a
        // matching peer.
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
                    acceptVerifiedLanCommitted(this@DeviceViewModel, saved, edit, record)
                }
                // Replacing ends only if the commit succeeded and the record is still current when
                // it returns.
                if (committed && current()) {
                    homeFlow.value = homeFlow.value.copy(replacing = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failure is reported only while the record is still current; history is
                // reloaded either way.
                if (current()) onFailure()
                homeHistory.reload()
            }
        }
    }

    // Leaving the foreground cancels a pending workbench Wi-Fi configuration; the flags then go to
    // the reconnect controller and to homePresentation, which feeds the configuration and recovery
    // inputs.
    fun presentHome(foreground: Boolean, blocked: Boolean) {
        if (!foreground) {
            workbenchWifiConfiguration.cancel()
        }
        savedReconnect.presentation(foreground, blocked)
        homePresentation.value = foreground to blocked
    }

    // Passes app foreground to the recovery input and to both workbench LAN controllers.
    fun presentApp(foreground: Boolean) {
        appForeground.value = foreground
        workbenchPower.applicationPresentation(foreground)
        workbenchProjectionMode.applicationPresentation(foreground)
    }

    // For the owner, suppresses the device for reconnect and drops its network selection and
    // projection transfers; the Bluetooth link is disconnected only when the device is the one the
    // home policy names, or the live peer is verified as its id.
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
        // && binds tighter than ||, so this is a name match, or a non-null verified id equal to
        // the device's id.
        if (name == device.name || peer?.verifiedDeviceId != null && peer.verifiedDeviceId == device.deviceId) {
            coordinator.disconnect()
        }
        // Pending hotspot work stops only when that hotspot was selected for this device.
        if (hotspot.state.value.selectedSsid == device.name) {
            hotspot.cancelPendingWork()
        }
        invalidateNetworkSelection()
        cancelProjectionTransfers()
    }

    // Launched without waiting; the cancellation result is not checked here.
    private fun cancelProjectionTransfers() {
        viewModelScope.launch {
            sessionCommands.cancelProjectionTransfers(session.id, isCurrent = ownerNow)
        }
    }

    // Requests configuration only for the owner with no write block, no open onboarding page and
    // no open settings coordinator; otherwise the call does nothing.
    fun configureWorkbenchWifi(device: WorkbenchDevice) {
        if (ownerNow() && !projectionWritesBlocked() &&
            wifi.page.value == WifiPage.CLOSED && deviceWifi.value == null
        ) {
            workbenchWifiConfiguration.request(device)
        }
    }

    // Pauses the workbench power observation while a removal is busy and restores it
    // afterwards, unless another observation replaced the paused one meanwhile.
    internal fun removalBusyChanged(busy: Boolean) {
        // A busy removal also starts a fresh selection edit, so earlier pending selection saves
        // fail.
        if (busy) {
            selectedProjector.beginEdit(session.id)
            val observation = workbenchPower.state.value.observation
            if (observation != null) {
                // The paused copy gets a fresh random sheet id, so on release it can be told apart
                // from any observation that replaced it.
                val paused = observation.copy(sheetId = "removal-${UUID.randomUUID()}")
                removalPowerPause = observation to paused
                workbenchPower.update(paused)
            }
        } else {
            val previous = removalPowerPause
            removalPowerPause = null
            // Restores only if the paused observation is still in place; when the removal cannot
            // resume, the original comes back marked inactive.
            if (previous != null && workbenchPower.state.value.observation == previous.second) {
                workbenchPower.update(
                    if (workbenchRemoval.canResumeObservation) previous.first
                    else previous.first.copy(active = false),
                )
            }
        }
    }

    // Forgets a confirmed device: stops its projection transfers and disconnects it when it is
    // the selected one, drops its saved hotspot and confirmed record, and re-checks between
    // steps that the caller is still current.
    private suspend fun forgetConfirmedDevice(
        device: WorkbenchDevice,
        isCurrent: suspend () -> Boolean,
    ) {
        // Checks the given isCurrent only.
        suspend fun checkCurrent() {
            if (!isCurrent()) throw CancellationException("Signed-in account changed")
        }

        checkCurrent()
        val record = device.record
        // Record data wins over the workbench device's own id and name.
        val deviceId = record?.identity?.deviceId ?: device.deviceId
        val name = record?.hotspotSsid ?: device.name
        // Match by device id first, then fall back to a unique name match.
        val added = coordinator.state.value.catalog.devices
            .firstOrNull { deviceId != null && it.deviceId == deviceId }
            ?: coordinator.state.value.catalog.devices
                .filter { it.name.equals(device.name, ignoreCase = true) }
                .singleOrNull()
        // The LAN Wi-Fi clear runs first, with the coordinator preparing the removal and
        // confirming Wi-Fi disconnection; it is skipped without a record or without the removal
        // helper.
        if (record != null) {
            wifiRemoval?.clear(record, isCurrent, coordinator::prepareDashboardRemoval, coordinator::confirmsWifiDisconnectedForRemoval)
            checkCurrent()
        }
        // The device counts as selected when the power observation names it.
        val selected = workbenchPower.state.value.observation?.selectedName == device.name
        if (selected) {
            val stopped = sessionCommands.cancelProjectionTransfers(
                session.id,
                isCurrent = ownerNow,
            )
            // Any session whose transfers could not be cancelled aborts the forget with an
            // exception carrying the result.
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
            checkCurrent()
            // The hotspot is forgotten under the record's SSID, or under the device name when
            // there is no record.
            hotspotHistory.update { it.forget(name) }
        }
        checkCurrent()
        // The catalog entry is removed only when one matched by id or by a unique name; two
        // entries with the same name remove nothing.
        added?.let { coordinator.forgetConfirmed(it.id) }
        checkCurrent()
        withContext(Dispatchers.IO) {
            // The rest of the cleanup for this id runs on IO with the same selected flag and
            // currency check.
            finishForgetConfirmedDevice(deviceId, this@DeviceViewModel, selected, isCurrent)
        }
        checkCurrent()
        // The hotspot coordinator forgets the same name last, after every store has been cleared.
        hotspot.forget(name)
    }

    /** Cancels the caller unless both the account and the caller are still current. */
    private suspend fun checkCurrent(isCurrent: suspend () -> Boolean) {
        if (currentAccount() && isCurrent()) return
        throw CancellationException()
    }

    // Prepares a Bluetooth shutdown only when no onboarding page is open and the settings
    // coordinator is not busy; otherwise fails with a BUSY LAN error.
    suspend fun prepareShutdown(deviceId: String) {
        if (!currentAccount()) throw CancellationException()
        if (wifi.page.value == WifiPage.CLOSED && settings.value?.state?.value?.phase?.busy != true) {
            coordinator.prepareDashboardShutdown(deviceId)
            return
        }
        throw LanException(LanError.BUSY)
    }

    // Builds a power-control controller preselected with the history network matching the selected
    // projector, with its own LAN control that allows transient power targets; it is tracked so
    // deactivate closes it.
    fun createPowerControl(): ProjectorPowerControlController {
        val selected = homeHistory.state.value.selected?.let { snapshot ->
            homeHistory.state.value.networks.firstOrNull { it.identity.matches(snapshot.deviceId) }
        }
        return ProjectorPowerControlController(
            session.id,
            viewModelScope,
            transport,
            SystemClock::elapsedRealtime,
            currentAccount,
            ProjectorLanControl(
                session.id,
                wifiDevices,
                lan,
                hotspotPlatform::currentSsid,
                candidates,
                SystemClock::elapsedRealtime,
                allowsTransientPowerTarget = true,
            ),
            { id -> withContext(Dispatchers.IO) { wifiDevices.forDevice(session.id, id) } },
            ::prepareShutdown,
            selected,
            commands = sessionCommands,
        ).also(powerControls::add)
    }

    // The controller is closed before it leaves the tracked set.
    fun closePowerControl(controller: ProjectorPowerControlController) {
        controller.close()
        powerControls.remove(controller)
    }

    // SSIDs the hotspot policy rejects are ignored; otherwise the previous coordinator is closed
    // first, so the revision captured next is the new one.
    fun openDeviceWifi(ssid: String) {
        if (!HotspotPolicy.acceptsSsid(ssid)) return
        closeDeviceWifi()
        val revision = settingsRevision
        settings.value = DeviceWifiCoordinator(
            hotspotSsid = ssid,
            session = session.id,
            scope = viewModelScope,
            store = wifiDevices,
            lan = lan,
            phoneSsid = hotspotPlatform::currentSsid,
            isCurrentTarget = { revision == settingsRevision && currentAccount() },
            onVerifiedLan = { route ->
                if (revision == settingsRevision) {
                    verifiedSettingsRoute.value = route
                }
            },
        )
    }

    // The revision grows before deactivation, so callbacks from the old coordinator are already
    // stale.
    fun closeDeviceWifi() {
        settingsRevision += 1
        settings.value?.deactivate()
        settings.value = null
    }

    // Stops transfers and closes settings and its verified route before the LAN connection
    // verifies the hotspot.
    fun verifyHotspot(ssid: String) {
        cancelProjectionTransfers()
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        lanConnection.verifyHotspot(ssid = ssid)
    }

    // When the record has a saved network and the phone is known to be off Wi-Fi, the LAN attempt
    // is cancelled and the phone prompt shown; an unknown Wi-Fi state still reconnects.
    fun reconnectLan(record: WifiDeviceRecord) {
        if (!ownerNow()) return
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        if (
            SavedReconnectPolicy.hasSavedNetwork(record) &&
            phonePlatform.isWifiConnected() == false
        ) {
            phoneWifiRequest.value = true
            lanConnection.cancel()
        } else {
            phoneWifiRequest.value = false
            lanConnection.reconnect(record = record)
        }
    }

    // Saves a route hint for the device the connection identified. The hint is built from history
    // or the reconnect plan's saved Wi-Fi and needs a live peer verified as the hinted device; the
    // hotspot is then allowed and authorized, the record saved and the selection updated.
    suspend fun rememberWifiRouteHint(
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean,
    ) {
        if (!currentAccount()) return
        if (!isCurrent()) return
        val recoveryJob = coroutineContext[Job]
        val history = homeHistory.state.value.networks.firstOrNull {
            it.identity.matches(connection.deviceId)
        }
        // A null hint ends here without any write.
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
        val edit = selectedProjector.beginEdit(session.id) ?: return

        // Guards each save: the calling job, the owner, the peer and the edit must all still be current.
        fun permitted(): Boolean =
            (recoveryJob == null || recoveryJob.isActive) &&
                ownerNow() &&
                samePeer() &&
                selectedProjector.accepts(edit)

        // Writes run on IO, while the currency and peer checks run on the main dispatcher.
        withContext(Dispatchers.IO) {
            val current = withContext(Dispatchers.Main.immediate) {
                isCurrent() && samePeer()
            }
            // Not current: returns quietly rather than cancelling.
            if (!current) return@withContext
            // A null update result means the guard refused, which cancels.
            hotspotHistory.updateGuarded({ permitted() }) {
                it.allowExplicit(hint.hotspotSsid)
                    .mergeAuthorized(listOf(hint.hotspotSsid))
            } ?: throw CancellationException()
            if (!wifiDevices.saveGuarded(session.id, hint) { permitted() }) {
                throw CancellationException()
            }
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

    // Drops every route choice in progress: configuration, phone prompt, settings coordinator and
    // its verified route, LAN connection, and the record held by the power observation.
    fun invalidateNetworkSelection() {
        workbenchWifiConfiguration.cancel()
        phoneWifiRequest.value = false
        closeDeviceWifi()
        verifiedSettingsRoute.value = null
        lanConnection.cancel()
        workbenchPower.state.value.observation?.let { observation ->
            workbenchPower.update(observation.copy(record = null))
        }
    }

    // Teardown from onCleared: LAN helpers, configuration and command registration first, then
    // power controls, settings and history, then the controllers, with the Bluetooth coordinator
    // last.
    internal fun deactivate() {
        wifiRemoval?.deactivate()
        workbenchProjectionMode.deactivate()
        workbenchWifiConfiguration.deactivate()
        phoneWifiRequest.value = false
        commandRegistration.invalidate()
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
     * Unless called for the teardown that follows a lost session, a non-owner gets false and
     * nothing is torn down.
     */
    private fun cancelActiveDeviceWork(sessionLost: Boolean = false): Boolean {
        if (!ownerNow() && !sessionLost) return false
        // Projection presentation stops even when the return value will be false.
        workbenchProjectionMode.stopPresentation()
        val device = coordinator.state.value
        val connected = coordinator.liveConnection.value?.link?.connected?.value == true
        // Active network means linked, or discovery in one of these phases; EMPTY and IDLE do not
        // count.
        val activeNetwork = connected || device.phase in setOf(
            DiscoveryPhase.SCANNING,
            DiscoveryPhase.RESULTS,
            DiscoveryPhase.CONNECTING,
            DiscoveryPhase.VALIDATING,
            DiscoveryPhase.CONNECTED,
        )
        // The result only reports whether anything was going on; the teardown below runs
        // regardless.
        val hasActiveWork =
            activeNetwork ||
                wifi.page.value != WifiPage.CLOSED ||
                addition.state.value.presented ||
                deviceWifi.value?.state?.value?.phase?.busy == true ||
                hotspot.state.value.busy ||
                lanConnection.state.value.phase == LanConnectionPhase.VERIFYING
        // The selected workbench name is suppressed so reconnect does not bring it back; an empty
        // name gives null.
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
        homeFlow.value = ProjectorHomeFlow()
        return hasActiveWork
    }

    // Runs through the shared session commands with the owner check; the inner block clears the
    // selection on IO.
    suspend fun disconnectAllAndForgetSelection(): ProjectorSessionDisconnect {
        return sessionCommands.disconnectAndForget(
            session = session.id,
            isCurrent = ownerNow,
        ) {
            // Completes with true once the selection is cleared.
            withContext(Dispatchers.IO) { disconnectAllAndForget(this@DeviceViewModel) }
        }
    }

    // After a firmware upgrade, stops transfers and device work, clears the device from every
    // local store on IO, then reloads the catalog and resets focus, plans and the home flow;
    // ownership is re-checked after each suspension.
    suspend fun clearAfterFirmwareUpgrade(
        deviceId: String,
        name: String,
        ssid: String,
        peer: String?,
    ) {
        if (!ownerNow()) throw CancellationException()
        // Projection transfers must stop before the device cache is reset; any failed
        // cancellation aborts the reset.
        val transfer = sessionCommands.cancelProjectionTransfers(session.id, isCurrent = ownerNow)
        if (transfer.failedSessionCount > 0) throw ProjectorSessionCancellationException(transfer)
        if (!ownerNow()) throw CancellationException()
        // Teardown runs as owner, so the call does go through.
        cancelActiveDeviceWork()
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
        // The catalog is reloaded from local storage after the cache reset removed the device.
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

    // Derives the home state synchronously from current values, without waiting for homeState's
    // combine to emit.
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

    // Picks the home projection target and, for a Wi-Fi target, saves it as the selected projector
    // first. Returns null unless the home is interactive, a selection exists, the save succeeds
    // and the same selection is still chosen afterwards.
    suspend fun prepareHomeProjection(): ProjectorHomeProjection? {
        fun selection(): ProjectorHomeProjection? =
            ProjectorHomeProjectionPolicy.choose(session.id, currentHome(), coordinator.liveConnection.value)

        if (!homeRuntime.interactive) return null
        val request = selection() ?: return null
        // A target without a Wi-Fi record is returned without saving.
        val record = request.wifi ?: return request
        // Only reuse the stored selection when it refers to the same device.
        val previous =
            homeHistory.state.value.selected?.takeIf { record.identity.matches(it.deviceId) }
        // The stored name is used only in a connected scene; otherwise the request name is used
        // even when a stored one exists.
        val savedName = (if (currentHome().connectedScene) previous?.name else null) ?: request.name
        val added =
            coordinator.state.value.catalog.devices.firstOrNull {
                it.deviceId == record.identity.deviceId
            }
        // Router SSID comes from the record, else the stored SSID in a connected scene, else
        // empty.
        val routerSsid =
            record.routerSsid ?: if (currentHome().connectedScene) previous?.ssid ?: "" else ""
        // The Bluetooth address comes from the catalog entry for this id, else the stored peer.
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
        // A fresh edit makes earlier pending selection saves stale.
        val edit = selectedProjector.beginEdit(session.id) ?: return null
        val stored =
            withContext(Dispatchers.IO) {
                ownerNow() && selectedProjector.save(session.id, value, edit)
            }
        // The selection may have changed while the snapshot was being written.
        return if (stored && homeRuntime.interactive && selection() == request) request else null
    }

    // Clearing the view model runs the full teardown.
    override fun onCleared() {
        deactivate()
    }


    // Opens the Wi-Fi set-up of a workbench device: over Bluetooth for a device added over
    // Bluetooth, else the projector's own Wi-Fi page through its hotspot.
    fun openWorkbenchDevice(device: WorkbenchDevice) {
        if (device.savedBluetooth) configureWorkbenchWifi(device)
        else openDeviceWifi(device.record?.hotspotSsid ?: device.name)
    }

    // Re-runs the discovery-phase follow-up: a search that ended without a connection leaves the
    // bluetooth flow.
    private fun onDiscoveryPhase(phase: DiscoveryPhase) {
        // A search that returns to IDLE ends the device search flow.
        if (phase == DiscoveryPhase.IDLE) finishDeviceSearch()
    }

    companion object {
        // The record is still the one the owner is acting on.
        internal fun acceptVerifiedLanCurrent(model: DeviceViewModel, record: WifiDeviceRecord): Boolean =
            model.ownerNow() &&
                (model.lanConnection.state.value.ready == record || model.settingsRoute.value == record)

        internal suspend fun forgetConfirmedDeviceCheckCurrent(model: DeviceViewModel, isCurrent: suspend () -> Boolean) {
            if (!isCurrent()) throw CancellationException("Signed-in account changed")
        }
    }
}
