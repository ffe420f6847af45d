/*
 * Runs the Wi-Fi setup flow for a connected projector by following the device coordinator's live
 * connection and binding it to a discovery coordinator and two provisioning routes, R4 and legacy.
 * The screen moves through WifiPage states: open enters ENTRY, join moves to SUBMISSION, and
 * finish, close or back return it to CLOSED. The public result flow mirrors whichever route join
 * last selected. Every user action is ignored unless the controller is active and in the
 * foreground. deactivate cancels both collectors and sets active to false, and nothing in this
 * class sets it back to true.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class WifiOnboardingController(
    private val devices: DeviceCoordinator,
    val discovery: WifiDiscoveryCoordinator,
    val r4: R4WifiProvisioningCoordinator,
    val legacy: LegacyWifiProvisioningCoordinator,
    val phone: PhoneWifiReader,
    private val scope: CoroutineScope,
) {
    val form = WifiEntryForm()

    private val visible = MutableStateFlow(WifiPage.CLOSED)
    val page: StateFlow<WifiPage> = visible.asStateFlow()

    /**
     * Stays R4 until join chooses a route, so result shows R4 state before any submission.
     */
    private val selectedRoute = MutableStateFlow(WifiProvisioningRoute.R4)
    /**
     * Starts eagerly with an empty WifiProvisionState, so readers get a value before the combined
     * flows emit.
     */
    val result = combine(selectedRoute, r4.state, legacy.state) { route, r4State, legacyState ->
        if (route == WifiProvisioningRoute.R4) r4State else legacyState
    }.stateIn(scope, SharingStarted.Eagerly, WifiProvisionState())

    private val finishError = MutableStateFlow<String?>(null)
    val completionError: StateFlow<String?> = finishError.asStateFlow()

    /**
     * foreground starts false, so open and the other actions do nothing until setForeground(true)
     * is called, and completing stops a second finish from overlapping a suspended one.
     */
    private var active = true
    private var foreground = false
    private var completing = false
    private var live: WifiLiveConnection? = null

    private val binding = scope.launch {
        devices.liveConnection.collect { current ->
            if (!active) return@collect
            // Contexts are compared by equality and links by reference. If the context stays the
            // same but a new link object arrives, linkChanged is true. If both values are null,
            // neither flag is set.
            val contextChanged = live?.context != current?.context
            val linkChanged = live?.context == current?.context && live?.link !== current?.link
            live = current
            discovery.bind(current)
            // After a context change, discovery's verified identity still refers to the previous
            // device, so the routes get the connection unchanged. Within the same context, the
            // verified identity is kept.
            val routed = if (contextChanged) current
            else current?.copy(verifiedDeviceId = discovery.state.value.verifiedIdentity)
            r4.bind(routed)
            legacy.bind(routed)
            // A new device or a new link drops any open form, typed input and phone network data.
            if (contextChanged || linkChanged) {
                visible.value = WifiPage.CLOSED
                form.reset()
                phone.clear()
                finishError.value = null
            }
        }
    }

    /**
     * Rebinds both routes whenever discovery verifies a different identity. Changes that arrive
     * while there is no live connection are skipped.
     */
    private val identity = scope.launch {
        discovery.state.map { it.verifiedIdentity }.distinctUntilChanged().collect { verified ->
            val current = live ?: return@collect
            val withIdentity = current.copy(verifiedDeviceId = verified)
            // Only the provisioning routes receive the identity-enriched connection;
            // discovery stays bound to the live connection as reported.
            r4.bind(withIdentity)
            legacy.bind(withIdentity)
        }
    }

    // Reads the selected route's state directly instead of the shared result flow.
    private fun currentResult(): WifiProvisionState =
        (if (selectedRoute.value == WifiProvisioningRoute.R4) r4.state else legacy.state).value

    fun open(): Boolean = open(false)

    fun openForReconfiguration(): Boolean = open(true)

    /**
     * Opening needs a connected link, a settled power reading for this same context, and no route
     * busy. Plain opening also needs the projector observed RUNNING, while reconfiguration accepts
     * other settled power states.
     */
    private fun open(reconfiguration: Boolean): Boolean {
        val current = live ?: return false
        val power = devices.power.state.value
        if (!active || !foreground ||
            devices.state.value.phase != DiscoveryPhase.CONNECTED ||
            current.link.connected.value != true ||
            power.context != current.context ||
            power.snapshot.phase == PowerPhase.WAITING ||
            power.observed == ObservedPower.CHECKING ||
            (!reconfiguration && power.observed != ObservedPower.RUNNING) ||
            page.value == WifiPage.SUBMISSION ||
            r4.state.value.busy ||
            legacy.state.value.busy
        ) return false
        visible.value = WifiPage.ENTRY
        finishError.value = null
        form.reset()
        discovery.load()
        phone.load()
        return true
    }

    fun select(network: ScannedWifiNetwork) {
        if (!active || !foreground || page.value != WifiPage.ENTRY) return
        // A true return from the form means the choice leaves the scan list, so scanning stops.
        if (form.select(network, discovery.state.value)) discovery.cancel()
    }

    fun other() {
        if (!active || !foreground || page.value != WifiPage.ENTRY) return
        if (form.other(discovery.state.value)) discovery.cancel()
    }

    fun rescan() {
        if (!active || !foreground || page.value != WifiPage.ENTRY || form.state.value.step != WifiEntryStep.NETWORKS) return
        discovery.load()
    }

    fun join(): Boolean {
        if (!active || !foreground || page.value != WifiPage.ENTRY || live?.link?.connected?.value != true) return false
        val entry = form.state.value
        val capabilities = discovery.state.value.capabilities
        // When capabilities are unknown or do not support provisioning, the legacy route is used
        // and receives those capabilities.
        val provisioning = capabilities?.supportsProvisioning == true
        if (!entry.valid(provisioning)) return false
        selectedRoute.value = if (provisioning) WifiProvisioningRoute.R4 else WifiProvisioningRoute.LEGACY
        visible.value = WifiPage.SUBMISSION
        finishError.value = null
        val accepted = when (selectedRoute.value) {
            WifiProvisioningRoute.R4 ->
                r4.start(entry.ssid, entry.password, entry.security)
            else ->
                legacy.start(entry.ssid, entry.password, capabilities)
        }
        // The password has been handed to the route; drop it from the form.
        form.clearPassword()
        return accepted
    }

    fun retry() {
        if (!active || !foreground || page.value != WifiPage.SUBMISSION) return
        // Reads the selected route's state directly, because result is shared through stateIn and
        // can lag behind the latest route state.
        val current = currentResult()
        if (current.phase != WifiProvisionPhase.FAILED) return
        finishError.value = null
        // A failure that only needs a status check is resumed or rechecked without new input. Any
        // other failure returns to ENTRY with the route's message, and a new scan runs if the form
        // is back on the network list.
        if (current.recovery == WifiRecovery.CHECK_DEVICE_STATUS) {
            if (selectedRoute.value == WifiProvisioningRoute.R4) r4.resume() else legacy.recheck()
        } else {
            form.failed(current.message)
            visible.value = WifiPage.ENTRY
            if (form.state.value.step == WifiEntryStep.NETWORKS) rescan()
        }
    }

    fun reenter() {
        if (!active || !foreground || live?.link?.connected?.value != true) return
        r4.stopWaiting()
        legacy.reset()
        visible.value = WifiPage.ENTRY
        finishError.value = null
        form.reset()
        discovery.load()
        phone.load()
    }

    /**
     * Outside ENTRY, back closes everything. On a later form step, it returns to the network list.
     * On the list itself, it hides the page without calling devices.closeSearch or stopping the
     * routes.
     */
    fun back() {
        if (page.value != WifiPage.ENTRY) {
            close()
            return
        }
        if (form.state.value.step != WifiEntryStep.NETWORKS) {
            form.reset()
            rescan()
            phone.load()
            return
        }
        discovery.cancel()
        visible.value = WifiPage.CLOSED
        form.reset()
        phone.clear()
    }

    fun close() {
        r4.stopWaiting()
        legacy.stopWaiting()
        discovery.cancel()
        visible.value = WifiPage.CLOSED
        form.reset()
        phone.clear()
        finishError.value = null
        devices.closeSearch()
    }

    /**
     * Clears live as well, so open returns false until the next connection arrives.
     */
    fun cancelActiveWork() {
        live = null
        discovery.bind(null)
        r4.bind(null)
        legacy.bind(null)
        visible.value = WifiPage.CLOSED
        form.reset()
        phone.clear()
        finishError.value = null
    }

    fun setForeground(value: Boolean) {
        if (!active || foreground == value) return
        foreground = value
        // Going to the background stops the R4 wait and scanning. Coming back reloads only when
        // the network list is showing.
        if (!value) {
            r4.stopWaiting()
            discovery.cancel()
            phone.clear()
        } else if (page.value == WifiPage.ENTRY && form.state.value.step == WifiEntryStep.NETWORKS) {
            discovery.load()
            phone.load()
        }
    }

    suspend fun finish(): ProjectorNetworkConnection? {
        if (!active || !foreground || completing || page.value != WifiPage.SUBMISSION) return null
        // Continues only when the selected route is READY and its ready connection targets the
        // same device address as the live connection.
        val ready = currentResult().takeIf { it.phase == WifiProvisionPhase.READY }?.ready ?: return null
        val current = live ?: return null
        if (current.device.address != ready.device.address || current.link.connected.value != true) return null
        completing = true
        try {
            devices.link()
            val saved = devices.confirmIdentity(current.context, ready.deviceId)
            // The suspending calls above can overlap with deactivation, a move to the background,
            // or a context or result change, so each of these is checked again before the result
            // is returned.
            if (!active || !foreground) return null
            val stillCurrent = live
            if (stillCurrent?.context != current.context || currentResult().ready != ready) return null
            if (!saved) {
                finishError.value = "设备记录尚未确认，请重试或重新选择投影仪。"
                return null
            }
            close()
            return ready
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The error is shown only when the failed attempt still belongs to the current
            // connection.
            if (active && live?.context == current.context) {
                finishError.value = "无法保存设备记录，请重试。"
            }
            return null
        } finally {
            completing = false
        }
    }

    /**
     * Collectors are cancelled before state is cleared, so a late connection emission cannot
     * rebind the coordinators.
     */
    fun deactivate() {
        active = false
        binding.cancel()
        identity.cancel()
        r4.deactivate()
        legacy.deactivate()
        discovery.deactivate()
        visible.value = WifiPage.CLOSED
        live = null
        form.reset()
        phone.clear()
        finishError.value = null
    }
}
