/*
 * Runs two LAN connection jobs under Robolectric against one StandIn projector that is started for
 * the whole class: joining the projector's hotspot and then verifying it, and reaching a saved
 * projector again on the phone's Wi-Fi. The hotspot platform and the LAN sockets are given the
 * same HotspotResourceOwner, so both work from whatever `routes.current()` holds. Each test saves
 * a WifiDeviceRecord and then drives LanConnectionCoordinator. It polls the coordinator's state
 * with `until` until the phase leaves VERIFYING, and then asserts READY.
 */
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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn

/**
 * The projector tab's network jobs: joining the projector's hotspot and verifying it over the LAN,
 * and reaching a saved projector on the phone's Wi-Fi, against the stand-in projector's LAN side
 * (stubs/projector) on the stand-in phone networks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneConnectivityShadow::class])
class ProjectorNetworkJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Dispatchers.Main.immediate runs on Robolectric's main looper, so coroutines in this scope
     * only move on while `until` idles that looper. SupervisorJob keeps one failed child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val session = "session"
    private val account = UUID.randomUUID().toString()
    private val routes = HotspotResourceOwner<Network>()
    private val platform = AndroidHotspotPlatform(app, routes)
    private val devices = WifiDeviceStore(File(app.noBackupFilesDir, "wifi-devices"))
    /**
     * The socket factory calls `routes.current()` for each address, so LAN requests use the
     * network that the hotspot platform last recorded in `routes`.
     */
    private val lan = ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app) { routes.current() }::forAddress))
    private val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
    private lateinit var phone: PhoneNetworkStandIn
    private lateinit var connection: LanConnectionCoordinator

    @Before
    fun setUp() {
        // This relies on the companion's `projector` being started in @BeforeClass. The phone
        // networks are installed before the coordinator is built, so the SSID reader and the Wi-Fi
        // candidates below see them.
        phone = PhoneNetworkStandIn(app, projector.port).install()
        connection = LanConnectionCoordinator(
            session, account, scope, devices, lan, platform::currentSsid,
            AndroidWifiCandidates(app, preferred = { routes.current() })::current,
            SystemClock::elapsedRealtime, { true },
        )
    }

    @After
    fun tearDown() {
        connection.deactivate()
        scope.cancel()
    }

    private fun until(what: String, condition: () -> Boolean) {
        // The deadline is 20_000_000_000 ns, which is 20 seconds of real time.
        val deadline = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            // On time-out, check throws IllegalStateException, and the message carries the
            // coordinator's last state.
            check(System.nanoTime() < deadline) { "timed out waiting for $what: ${connection.state.value}" }
            // Each pass moves the main looper's clock on by 100 ms and runs what is due. The short
            // real sleep gives socket I/O on other threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun joinTheProjectorHotspotAndVerifyItOverTheLan() {
        // The record points at ProjectorLanAddress.HOTSPOT, which is the projector's address while
        // the phone is joined to its hotspot.
        devices.save(session, WifiDeviceRecord(identity, "YM-D4E5F6", ProjectorLanAddress.HOTSPOT))
        val hotspot = HotspotCoordinator(scope, platform, HotspotHistoryStore(File(app.noBackupFilesDir, "hotspots/names.json")), { true })
        hotspot.search()
        until("the joined hotspot") { hotspot.state.value.connectedSsid != null }
        assertEquals("YM-D4E5F6", hotspot.state.value.connectedSsid)
        connection.verifyHotspot("YM-D4E5F6")
        // The wait only ends VERIFYING, and the assert then checks for READY. A failed
        // verification therefore shows up as an assertion failure rather than a time-out.
        until("the verified device") { connection.state.value.phase != LanConnectionPhase.VERIFYING }
        assertEquals(LanConnectionPhase.READY, connection.state.value.phase)
        assertEquals("A1B2C3D4E5F6", connection.state.value.ready?.identity?.deviceId)
    }

    @Test
    fun aSavedProjectorIsReachedAgainOnThePhonesWifi() {
        // The second argument matches the address in the record saved below, and the test later
        // expects the READY connection to report that address.
        phone.join("Artpanda-Home", "192.168.1.20")
        val saved = WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home")
        devices.save(session, saved)
        connection.reconnect(saved)
        until("the reconnected device") { connection.state.value.phase != LanConnectionPhase.VERIFYING }
        assertEquals(LanConnectionPhase.READY, connection.state.value.phase)
        assertEquals("192.168.1.20", connection.state.value.ready?.ipAddress)
    }

    companion object {
        /**
         * There is one projector for the whole class. It is started before any setUp and closed
         * after the last test; being lateinit, any use before `start` throws.
         */
        private lateinit var projector: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            projector = StandIn("projector")
        }

        @AfterClass
        @JvmStatic
        fun stop() = projector.close()
    }
}
