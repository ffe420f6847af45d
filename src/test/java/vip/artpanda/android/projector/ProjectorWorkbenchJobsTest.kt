package vip.artpanda.android.projector

import android.app.Application
import android.net.Network
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn
import vip.artpanda.android.onMain
import vip.artpanda.android.projection.AndroidProjectionWifi

/**
 * The projector workbench's jobs on a saved projector reached over the phone's Wi-Fi: the power page
 * (LAN power read, LAN shutdown), the projection mode (wall/table) and removing the device with the
 * Wi-Fi it saved, against the stand-in projector (stubs/projector).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class])
class ProjectorWorkbenchJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val session = "session"
    private val account = UUID.randomUUID().toString()
    private val routes = HotspotResourceOwner<Network>()
    private val platform = AndroidHotspotPlatform(app, routes)
    private val devices = WifiDeviceStore(File(app.noBackupFilesDir, "wifi-devices"))
    private val lan = ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app) { routes.current() }::forAddress))
    private val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
    private val saved = WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home")
    private lateinit var phone: PhoneNetworkStandIn
    private lateinit var projector: StandIn

    @Before
    fun setUp() {
        projector = StandIn("projector", "--ap", "Artpanda-Home:artpanda123:6")
        phone = PhoneNetworkStandIn(app, projector.port).install()
        devices.activate(session, account)
        // The projector joins the home Wi-Fi from its settings page over its hotspot, then the phone
        // joins the same Wi-Fi.
        phone.join("YM-D4E5F6", ProjectorLanAddress.HOTSPOT)
        val home = onMain { lan.networks(ProjectorLanAddress.HOTSPOT).first { it.ssid == "Artpanda-Home" } }
        onMain { lan.submit(ProjectorLanAddress.HOTSPOT, home, "artpanda123") }
        phone.join("Artpanda-Home", "192.168.1.20")
        devices.save(session, saved)
    }

    @After
    fun tearDown() {
        scope.cancel()
        projector.close()
    }

    private fun until(what: String, state: () -> Any?, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what: ${state()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun thePowerPageReadsPowerOverTheLanAndShutsTheProjectorDown() {
        val control = ProjectorPowerControlController(
            session, scope, AndroidBluetoothTransport(app), SystemClock::elapsedRealtime, { true },
            ProjectorLanControl(session, devices, lan, platform::currentSsid, { emptyList() }, SystemClock::elapsedRealtime, allowsTransientPowerTarget = true),
            { id -> devices.forDevice(session, id) },
            initialRecord = saved,
        )
        control.presentation(true)
        until("the LAN power reading", control.state::value) { control.state.value.canShutdown }
        assertEquals(ProjectorPowerDisplay.RUNNING, control.state.value.display)
        val prompt = control.request(PowerControlAction.OFF)!!
        assertTrue(control.confirm(prompt))
        until("the shutdown", control.state::value) { control.state.value.display == ProjectorPowerDisplay.SHUTDOWN_REQUESTED }
        control.close()
    }

    @Test
    fun theProjectionModeSwitchesFromWallToTable() {
        val mode = WorkbenchProjectionModeController(
            session, scope, ProjectorProjectionModeOperations(lan, { AndroidProjectionWifi(app).current()!! }, { false }), { true },
        )
        mode.update(WorkbenchProjectionModeContext(session, "YM-D4E5F6", identity.deviceId, saved, foreground = true))
        until("the mode reading", mode.state::value) { mode.state.value.mode != null }
        assertEquals(ProjectorProjectionMode.FRONT, mode.state.value.mode)
        assertTrue(mode.request())
        val prompt = mode.state.value.prompt!!
        assertEquals(ProjectorProjectionMode.SIDE, prompt.target)
        assertTrue(mode.confirm(prompt.id))
        until("the switch", mode.state::value) { !mode.state.value.switching }
        assertEquals(ProjectorProjectionMode.SIDE, mode.state.value.mode)
        mode.deactivate()
    }

    @Test
    fun removingTheDeviceClearsTheWifiItSavedAndItsRecord() {
        val tickets = WifiRemovalStore(File(app.noBackupFilesDir, "wifi-removal"))
        val removal = ProjectorWifiRemoval(session, account, devices, tickets, lan, platform::currentSsid, SystemClock::elapsedRealtime)
        onMain { removal.clear(saved, { true }, {}, { false }) }
        assertNull(devices.forDevice(session, identity.deviceId))
        val after = onMain { lan.removalSnapshot("192.168.1.20") }
        assertEquals(false, after.online)
        assertTrue(onMain { lan.networks("192.168.1.20") }.none { it.saved })
    }
}
