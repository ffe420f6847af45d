/*
 * Runs DeviceCoordinator's Bluetooth flows against a projector process that start() launches once
 * for the class with one access point. Each test builds a fresh ProjectorBleStandIn and
 * coordinator on Dispatchers.Main.immediate, so coroutines advance only when until() idles the
 * Robolectric main looper, in 100 ms steps for up to 20 seconds. Most tests first reach CONNECTED
 * through connectToTheProjector. It waits for the catalog, opens the search, takes the single
 * advertised device and connects to it.
 */
package vip.artpanda.android.projector

import android.app.Application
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
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn

/**
 * The projector tab's Bluetooth jobs through DeviceCoordinator and the Android transport, against
 * the stand-in projector (stubs/projector): its BLE side in Robolectric's Bluetooth layer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class])
class ProjectorBluetoothJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Under Robolectric this dispatcher is the main looper, which only until() advances.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var stand: ProjectorBleStandIn
    private lateinit var coordinator: DeviceCoordinator
    /**
     * isCurrentSession reads this flag, and no test changes it.
     */
    private var owner = true

    @Before
    fun setUp() {
        // The permissions are granted before the coordinator exists, so its first search is
        // allowed.
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        // The BLE side is pointed at the class-wide projector's port.
        stand = ProjectorBleStandIn(app, projector.port).install()
        coordinator = DeviceCoordinator(
            sessionId = "session",
            accountId = UUID.randomUUID().toString(),
            scope = scope,
            transport = AndroidBluetoothTransport(app),
            catalogStore = DeviceCatalogStore(File(app.noBackupFilesDir, "devices")),
            elapsed = SystemClock::elapsedRealtime,
            isCurrentSession = { owner },
        )
    }

    @After
    fun tearDown() {
        // The coordinator is deactivated before the scope that runs its jobs is cancelled.
        coordinator.deactivate()
        scope.cancel()
    }

    private fun until(what: String, condition: () -> Boolean) {
        // This is 20 seconds in nanoseconds.
        val deadline = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what: ${coordinator.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun connectToTheProjector() {
        // The catalog must be loaded before the search is opened.
        until("the catalog") { coordinator.state.value.catalogLoaded }
        coordinator.openSearch()
        until("an advertisement") { coordinator.state.value.devices.isNotEmpty() }
        // single() throws if more than one device was advertised.
        val found = coordinator.state.value.devices.single()
        assertEquals(stand.name, found.name)
        coordinator.connect(found)
        until("the connection") { coordinator.state.value.phase == DiscoveryPhase.CONNECTED }
    }

    @Test
    fun searchConnectCheckAndAddTheProjector() {
        connectToTheProjector()
        val state = coordinator.state.value
        assertEquals(stand.address, state.connectedDevice?.address)
        assertEquals(stand.address, state.catalog.selected?.address)
        // The check: the projector's device info over the connected link (0x10 -> 0x90).
        var info: DeviceInfo? = null
        // exchange suspends, so the call is launched on the scope. info is set from that coroutine
        // and polled below.
        scope.launch { info = ProjectorProtocol.deviceInfo(coordinator.link().exchange(0x10)) }
        until("the device info") { info != null }
        assertEquals("A1B2C3D4E5F6", ProjectorProtocol.normalizeId(info!!.deviceId))
        assertEquals(ProjectorLanAddress.HOTSPOT, info!!.ipAddress)
    }

    @Test
    fun aDroppedLinkFailsTheConnectionAndRetryConnectsAgain() {
        connectToTheProjector()
        // Closing the link from the test's side must turn the phase to FAILED and clear
        // liveConnection.
        scope.launch { coordinator.link().close() }
        until("the failure") { coordinator.state.value.phase == DiscoveryPhase.FAILED }
        assertEquals(null, coordinator.liveConnection.value)
        coordinator.retryConnection()
        until("the second connection") { coordinator.state.value.phase == DiscoveryPhase.CONNECTED }
        assertTrue(coordinator.liveConnection.value?.link?.connected?.value == true)
    }

    @Test
    fun withoutBluetoothPermissionTheSearchFailsTowardsTheAppSettings() {
        // This withdraws the grant that setUp made.
        shadowOf(app).denyPermissions(*BluetoothPermissions.required(35).toTypedArray())
        until("the catalog") { coordinator.state.value.catalogLoaded }
        coordinator.openSearch()
        until("the failure") { coordinator.state.value.phase == DiscoveryPhase.FAILED }
        assertEquals(BluetoothAccess.PERMISSION_REQUIRED, coordinator.state.value.access)
        // Granting again before retrySearch lets the same coordinator recover without being
        // rebuilt.
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        coordinator.retrySearch()
        until("an advertisement") { coordinator.state.value.devices.isNotEmpty() }
    }

    @Test
    fun powerOnOverBluetoothUntilTheProjectorRuns() {
        // A second projector, started in standby, replaces stand for this test, and use closes it
        // afterwards. The class-wide projector stays up.
        StandIn("projector", "--power", "standby").use { standby ->
            stand = ProjectorBleStandIn(app, standby.port).install()
            connectToTheProjector()
            // The POWER_ON action shows that the coordinator has read the standby state.
            until("the power reading") { coordinator.power.state.value.action == ConnectionCardAction.POWER_ON }
            coordinator.power.powerOn()
            until("the projector running") { coordinator.power.state.value.observed == ObservedPower.RUNNING }
        }
    }

    @Test
    fun legacyWifiSetupIsSentOverBluetoothAndVerifiedOverTheLan() {
        // The phone joins Artpanda-Home first, so the LAN check after provisioning can reach the
        // projector.
        PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        connectToTheProjector()
        val lan = ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app)::forAddress))
        val legacy = LegacyWifiProvisioningCoordinator(UUID.randomUUID().toString(), scope, lan, SystemClock::elapsedRealtime, { owner })
        // The live connection is bound before start, since the setup is sent over that link.
        legacy.bind(coordinator.liveConnection.value)
        // start returns true when the request is accepted.
        assertTrue(legacy.start("Artpanda-Home", "secret-pass", null))
        // The wait ends on either terminal phase, so a failure shows up at once through the
        // message assertion below.
        until("the verified Wi-Fi") { legacy.state.value.phase.let { it == WifiProvisionPhase.READY || it == WifiProvisionPhase.FAILED } }
        assertEquals(null, legacy.state.value.message)
        assertEquals("Artpanda-Home", legacy.state.value.ready?.ssid)
        assertEquals("192.168.1.20", legacy.state.value.ready?.ipAddress)
    }

    /**
     * One projector serves the whole class. Its --ap option advertises the network and password
     * that the legacy test sends.
     */
    companion object {
        private lateinit var projector: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            projector = StandIn("projector", "--ap", "Artpanda-Home:secret-pass")
        }

        @AfterClass
        @JvmStatic
        fun stop() = projector.close()
    }
}
