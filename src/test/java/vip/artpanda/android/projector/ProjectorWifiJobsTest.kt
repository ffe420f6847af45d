/*
 * Drives DeviceViewModel through its Wi-Fi jobs under Robolectric: provisioning the projector over
 * Bluetooth LE, recovering a saved projector's Wi-Fi, and reconnecting over the LAN at sign-in.
 * The view model is assembled from file-backed stores under noBackupFilesDir and the Android
 * platform adapters. setUp starts a fresh StandIn projector for each test and installs the BLE and
 * phone-network shadows on its port. Each test then builds the model with `model()` and waits on
 * StateFlows through `until`. A single HotspotResourceOwner feeds the hotspot platform, the LAN
 * sockets, the Wi-Fi candidates and the projection network, so they all follow the same current
 * network.
 */
package vip.artpanda.android.projector

import android.app.Application
import android.net.Network
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.auth.Tokens
import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.runMainUntil

/**
 * The projector's Wi-Fi jobs through DeviceViewModel, built as the app's account runtime builds it,
 * against the stand-in projector (stubs/projector): its BLE side, its LAN side and the phone's networks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class])
class ProjectorWifiJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val session = AccountSession(accountId = UUID.randomUUID().toString(), email = "a@example.com", provider = "email", tokens = Tokens("a", "r", "", ""))
    private val routes = HotspotResourceOwner<Network>()
    private val catalog = DeviceCatalogStore(File(app.noBackupFilesDir, "devices"))
    private val devices = WifiDeviceStore(File(app.noBackupFilesDir, "wifi-devices"))
    private val selected = SelectedProjectorStore(File(app.noBackupFilesDir, "selected-projector"))
    private val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
    /**
     * A new projector is started in each setUp and closed in tearDown, so no test sees another
     * test's projector state.
     */
    private lateinit var projector: StandIn
    private lateinit var stand: ProjectorBleStandIn
    private lateinit var phone: PhoneNetworkStandIn
    /**
     * This is assigned only by `model()`, and tearDown reads it. A test that never calls `model()`
     * fails in tearDown with UninitializedPropertyAccessException.
     */
    private lateinit var model: DeviceViewModel

    @Before
    fun setUp() {
        // The network name and password given here are the same ones entered in the form in the
        // first test and submitted in `savedProjector`.
        projector = StandIn("projector", "--ap", "Artpanda-Home:secret-pass")
        stand = ProjectorBleStandIn(app, projector.port).install()
        phone = PhoneNetworkStandIn(app, projector.port).install()
    }

    @After
    fun tearDown() {
        // The model is built directly rather than through a ViewModelStore, so nothing clears it.
        // Its viewModelScope is cancelled by hand after deactivation, and the projector is closed
        // last.
        model.deactivate()
        model.viewModelScope.cancel()
        projector.close()
    }

    /**
     * The projection mode network comes from `routes.current()` through AndroidProjectionWifi.
     * checkNotNull throws IllegalStateException when there is no current network.
     */
    private fun model() = DeviceViewModel(
        session, MutableStateFlow(AuthUiState(session = session)), AndroidBluetoothTransport(app), catalog,
        WifiScanCapabilityStore(File(app.noBackupFilesDir, "wifi-capabilities")),
        WifiCheckpointStore(File(app.noBackupFilesDir, "wifi-transactions")),
        ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app) { routes.current() }::forAddress)),
        AndroidPhoneWifiPlatform(app), AndroidHotspotPlatform(app, routes),
        HotspotHistoryStore(File(app.noBackupFilesDir, "hotspots/names.json")), devices,
        AndroidWifiCandidates(app, preferred = { routes.current() })::current, selected,
        projectionModeNetwork = { checkNotNull(AndroidProjectionWifi(app) { routes.current() }.current()) },
    ).also { model = it }

    /** Turns the main looper, its clock kept in step with the real one: the LAN reads' time-outs race real requests. */
    private fun until(what: String, condition: () -> Boolean) =
        runMainUntil(30, inStep = true, { "for $what: ${model.savedWifiRecovery.state.value} ${model.lanConnection.state.value}" }, condition)

    /** The projector is on the home Wi-Fi and was added earlier: catalog, its Wi-Fi record and the selection. */
    private fun savedProjector() {
        // This calls the projector's own HTTP endpoint on loopback, so the projector is on the
        // home Wi-Fi before the stores below record it as added.
        URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=secret-pass").readText()
        catalog.activate(session.id, session.accountId)
        // `remember` stores the BLE name and address, and `associate` ties that address to device
        // id A1B2C3D4E5F6, the id in `identity`.
        catalog.update(session.id) { it.remember(stand.name, stand.address, 1L).associate(stand.address, "A1B2C3D4E5F6") }
        devices.activate(session.id, session.accountId)
        devices.save(session.id, WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home"))
        selected.activate(session.id, session.accountId)
        // The snapshot repeats the SSID, the address and the device id of the Wi-Fi record, so the
        // catalog, the Wi-Fi store and the selection all describe one projector.
        selected.save(session.id, SelectedProjectorSnapshot(stand.name, "Artpanda-Home", "192.168.1.20", "A1B2C3D4E5F6", stand.address, 1L))
    }

    /** The search page's power reading of the connected projector, until it runs. */
    private fun observePower() {
        until("the connection") { model.coordinator.power.state.value.context != null }
        // The wait above guarantees a non-null context, so the `!!` cannot fail here.
        model.coordinator.power.observe("page", model.coordinator.power.state.value.context!!, untilRunning = false)
        until("the running projector") { model.coordinator.power.state.value.observed == ObservedPower.RUNNING }
    }

    @Test
    fun wifiSetUpInTheR4FormIsSentOverBluetoothAndVerifiedOverTheLan() {
        // The phone joins the home Wi-Fi before the model exists, so the LAN verification after
        // provisioning can reach 192.168.1.20.
        phone.join("Artpanda-Home", "192.168.1.20")
        model().presentHome(foreground = true, blocked = false)
        until("the catalog") { model.coordinator.state.value.catalogLoaded }
        model.coordinator.openSearch()
        until("an advertisement") { model.coordinator.state.value.devices.isNotEmpty() }
        model.coordinator.connect(model.coordinator.state.value.devices.single())
        observePower()
        model.wifi.setForeground(true)
        // `open` and `join` return false when the step is refused. Asserting true makes a refusal
        // fail at the step where it happens instead of in a later wait.
        assertTrue(model.wifi.open())
        until("the scanned networks") { model.wifi.discovery.state.value.networks.isNotEmpty() }
        // `single` throws if the scan lists Artpanda-Home zero times or more than once.
        model.wifi.select(model.wifi.discovery.state.value.networks.single { it.ssid == "Artpanda-Home" })
        model.wifi.form.editPassword("secret-pass")
        assertTrue(model.wifi.join())
        until("the provisioning result") { !model.wifi.result.value.busy }
        // Once `busy` has cleared, a null message means provisioning reported no error.
        assertEquals(null, model.wifi.result.value.message)
        var ready: ProjectorNetworkConnection? = null
        // `finish` suspends, so it runs in viewModelScope on the main looper. `ready` is written
        // there and read by `until` on the same thread.
        model.viewModelScope.launch { ready = model.wifi.finish()?.also { model.completeWifiSetup(it) } }
        // The wait covers both the connection and the stored record, because the record is written
        // by `completeWifiSetup` after `finish` returns.
        until("the finished set-up") { ready != null && devices.forDevice(session.id, "A1B2C3D4E5F6") != null }
        assertEquals("192.168.1.20", ready!!.ipAddress)
        assertEquals("Artpanda-Home", devices.forDevice(session.id, "A1B2C3D4E5F6")?.routerSsid)
        // The saved route is then read back over BLE and verified on the LAN ("重新读取").
        assertTrue(model.savedWifiRecovery.retry())
        until("the verified Wi-Fi") { model.savedWifiRecovery.state.value.phase == SavedWifiRecoveryPhase.READY }
        assertEquals("192.168.1.20", model.savedWifiRecovery.state.value.verified?.ipAddress)
    }

    @Test
    fun aSavedProjectorOnBluetoothAsksForThePhonesWifiUntilReadAgain() {
        savedProjector()
        model().presentHome(foreground = true, blocked = false)
        // The phone has joined no Wi-Fi yet, so recovery stops in PENDING and asks for the phone's
        // Wi-Fi, while the BLE link stays connected.
        until("the recovery") { model.savedWifiRecovery.state.value.needsPhoneWifi }
        assertEquals(SavedWifiRecoveryPhase.PENDING, model.savedWifiRecovery.state.value.phase)
        assertTrue(model.coordinator.liveConnection.value?.link?.connected?.value == true)
        phone.join("Artpanda-Home", "192.168.1.20")
        // `retry` returns true when it starts a new read, and that read now finds the phone on the
        // projector's network.
        assertTrue(model.savedWifiRecovery.retry())
        until("the verified Wi-Fi") { model.savedWifiRecovery.state.value.phase == SavedWifiRecoveryPhase.READY }
        assertEquals("Artpanda-Home", model.savedWifiRecovery.state.value.verified?.routerSsid)
    }

    @Test
    fun aSavedProjectorIsReconnectedOverTheLanAtSignIn() {
        savedProjector()
        // The phone joins before `presentHome`, so the reconnect at sign-in reaches the projector
        // over the LAN alone.
        phone.join("Artpanda-Home", "192.168.1.20")
        model().presentHome(foreground = true, blocked = false)
        until("the LAN connection") { model.lanConnection.state.value.phase == LanConnectionPhase.READY }
        assertEquals("192.168.1.20", model.lanConnection.state.value.ready?.ipAddress)
    }
}
