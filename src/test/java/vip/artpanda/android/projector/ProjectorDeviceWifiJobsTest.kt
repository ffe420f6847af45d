package vip.artpanda.android.projector

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.Tokens
import vip.artpanda.android.runMainUntil

/**
 * The projector's own Wi-Fi settings page as DeviceViewModel opens it (DeviceWifiCoordinator, as
 * AccountAppRuntime builds the model): over the projector's hotspot it lists the networks the
 * projector sees, sends a new one over HTTP and waits for the projector to join it, then the phone
 * on the same Wi-Fi reaches the projector at the address typed in, against the stand-in projector
 * (stubs/projector). The camera QR scan is not run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArtpandaApplication::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class])
class ProjectorDeviceWifiJobsTest {
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private val session = AccountSession(accountId = UUID.randomUUID().toString(), email = "a@example.com", provider = "email", tokens = Tokens("a", "r", "2099-01-01T00:00:00Z", "2099-01-01T00:00:00Z"))
    private lateinit var projector: StandIn
    private lateinit var phone: PhoneNetworkStandIn

    @Before
    fun setUp() {
        projector = StandIn("projector", "--ap", "Artpanda-Home:artpanda123:6", "--ap", "Studio-Open::11")
        phone = PhoneNetworkStandIn(app, projector.port).install()
        phone.join("YM-D4E5F6", ProjectorLanAddress.HOTSPOT)
        app.wifiDevices.activate(session.id, session.accountId)
    }

    @After
    fun tearDown() = projector.close()

    /** Turns the main looper, its clock kept in step with the real one: the LAN reads' time-outs race real requests. */
    private fun until(what: String, state: () -> Any?, condition: () -> Boolean) =
        runMainUntil(30, inStep = true, { "for $what: ${state()}" }, condition)

    private fun model() = app.deviceModel(session)

    @Test
    fun theDeviceWifiPageListsNetworksSendsOneAndReachesTheProjectorAtATypedAddress() {
        val model = model()
        model.openDeviceWifi("YM-D4E5F6")
        val page = model.deviceWifi.value!!
        page.refresh()
        until("the network list", page.state::value) { page.state.value.fresh && !page.state.value.phase.busy }
        assertEquals(DeviceHotspotStatus.CONNECTED, page.state.value.hotspot)
        assertEquals(listOf("Artpanda-Home", "Studio-Open"), page.state.value.networks.map { it.ssid }.sorted())
        assertTrue(page.state.value.networks.none { it.connected })

        page.connect(page.state.value.networks.first { it.ssid == "Artpanda-Home" }, "artpanda123")
        until("the projector joining", page.state::value) { page.state.value.phase == DeviceWifiPhase.CONFIRMED }
        assertEquals("Artpanda-Home", page.state.value.currentSsid)
        assertEquals("192.168.1.20", page.state.value.lanAddressHint)

        // The phone joins the same Wi-Fi; the address typed in (or read from the projector's QR
        // code) is checked against the projector and becomes the settings route.
        phone.join("Artpanda-Home", "192.168.1.20")
        page.reconnectLan(" 192.168.1.20 ")
        until("the typed address", page.state::value) { model.settingsRoute.value != null }
        assertEquals(DeviceWifiPhase.CONFIRMED, page.state.value.phase)
        assertEquals("192.168.1.20", model.settingsRoute.value?.ipAddress)
        assertEquals("Artpanda-Home", app.wifiDevices.forHotspot(session.id, "YM-D4E5F6")?.routerSsid)
    }
}
