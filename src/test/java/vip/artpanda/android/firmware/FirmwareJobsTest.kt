/*
 * Runs the firmware runtimes under Robolectric against two StandIn processes that start once per
 * class: a projector reporting V480, which is told to join the home network, and a firmware server
 * whose HTTPS origin goes into the artpanda.firmware system property. Before each test, the phone
 * is placed on that network, and the projector is saved both as a Wi-Fi device record and as the
 * selected projector. An AccountFirmwareRuntime is then built on a main-thread scope. The tests
 * drive that runtime either through a Compose panel or through a BLE-connected device model, and
 * they wait on its state flows with until. tearDown closes every runtime before it cancels their
 * scope.
 */
package vip.artpanda.android.firmware

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.Tokens
import vip.artpanda.android.projector.BluetoothPermissions
import vip.artpanda.android.projector.deviceModel
import vip.artpanda.android.projector.DiscoveryPhase
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.SelectedProjectorSnapshot
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.works.ProjectOwner

/**
 * The firmware runtimes as AccountAppRuntime builds them over the app's services, against
 * stubs/projector (V480, on the router address 192.168.1.20 of the phone's Wi-Fi, and over Bluetooth
 * LE) and stubs/firmware-server, which can't sign for the projector's key: the profile page
 * "设备版本" (AccountFirmwareRuntime's FirmwareProfileController shown in FirmwareUpdatePanel, the
 * Wi-Fi upgrade through its FirmwareUpgradeController) and the hotspot runtime's target feed and
 * version probe over the connected projector.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArtpandaApplication::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class])
class FirmwareJobsTest {
    /**
     * This rule is not annotated by itself; it runs inside the RuleChain below, so the activity is
     * registered before this rule launches its ComponentActivity.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest has no plain ComponentActivity for the page to be shown in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
            // addActivityIfNotPresent leaves an existing entry untouched, so repeating this before
            // every test adds no duplicate.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    /**
     * JUnit makes a new instance for each test, so each test gets a new random account id; the
     * session name stays the same across tests.
     */
    private val owner = ProjectOwner("session", UUID.randomUUID().toString())
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate
     * resumes on the main thread without reposting when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var runtime: AccountFirmwareRuntime
    /**
     * Only the hotspot test assigns this, which is why tearDown reaches it through ?.
     */
    private var hotspot: AccountHotspotFirmwareRuntime? = null

    @Before
    fun setUp() {
        // Joins the phone to the home SSID at the same router address that the Wi-Fi record and
        // the selected snapshot below use, with the network pointed at the projector StandIn's
        // port.
        PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        // Both stores are activated for this owner before the saves below, which pass the same
        // session.
        app.selectedProjector.activate(owner.session, owner.account)
        app.wifiDevices.activate(owner.session, owner.account)
        // The last field matches the device id in the selected snapshot and the target id that the
        // hotspot test expects.
        val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
        app.wifiDevices.save(owner.session, WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home"))
        app.selectedProjector.save(
            owner.session,
            SelectedProjectorSnapshot("Artpanda", "Artpanda-Home", "192.168.1.20", "A1B2C3D4E5F6", verifiedAtMillis = 1L),
        )
        // Built fresh for each test so tearDown can close it; the final provider always answers
        // false.
        runtime = AccountFirmwareRuntime(scope, app, owner, { owner }, app.newHotspotPlatform()::currentSsid, { false })
    }

    @After
    fun tearDown() {
        // Closing the runtimes comes before cancelling the scope they were created on.
        hotspot?.close()
        runtime.close()
        scope.cancel()
    }

    /**
     * Each poll first lets Compose settle with waitForIdle and then evaluates the condition; 30 is
     * passed to runMainUntil as its limit.
     */
    private fun until(done: () -> Boolean) = runMainUntil(30) { compose.waitForIdle(); done() }

    private fun showThePage() {
        // The panel's upgrade and check actions call the profile controller, and its last action
        // does nothing.
        compose.setContent {
            val state by runtime.profile.state.collectAsState()
            Column {
                FirmwareUpdatePanel(state, { runtime.profile.upgrade() }, { runtime.profile.check() }, {})
            }
        }
        // present(true) runs after setContent, and the wait ends on either a finished check or a
        // check error, so a failed check shows up as a failing assertion instead of a timeout.
        runtime.profile.present(true)
        until { runtime.profile.state.value.checked || runtime.profile.state.value.checkError != null }
    }

    @Test
    fun theDeviceVersionPageReadsTheVersionOverTheLanAndFindsTheUpdate() {
        showThePage()
        // V480 is the version the projector StandIn was started with, read over the LAN; V520 is
        // the latest release the server offers.
        compose.onNodeWithTag("profile.update.current-version").assertTextEquals("V480")
        compose.onNodeWithTag("profile.update.latest-version").assertTextEquals("V520")
        assertTrue(runtime.profile.state.value.hasUpdate)
    }

    @Test
    fun anUpgradeTheCodesKeyDoesNotSignIsRefusedAndNothingIsUploaded() {
        showThePage()
        // The click goes through runtime.profile.upgrade, but the outcome is read from
        // runtime.installer, a separate controller.
        compose.onNodeWithTag("profile.update.upgrade").performClick()
        until { runtime.installer.state.value.phase is FirmwareUpgradePhase.Failed }
        assertEquals(FirmwareUpgradePhase.Failed(FirmwarePackageFailure.SIGNATURE.description), runtime.installer.state.value.phase)
        // No logged request line may name upload_submit, and a direct setting_get read must still
        // show V480, so the projector was left at its old version.
        assertTrue(projector.lines.none { "upload_submit" in it })
        assertTrue(String(URL("http://127.0.0.1:${projector.port}/setting_get").readBytes()).contains("\"V480\""))
    }

    @Test
    fun theHotspotRuntimeTargetsTheConnectedProjectorAndProbesItsVersion() {
        // Grants the permissions that BluetoothPermissions.required lists before any scan is
        // opened.
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        ProjectorBleStandIn(app, projector.port).install()
        // Uses the same session and account ids as owner, so the device model and the hotspot
        // runtime refer to one account.
        val session = AccountSession(owner.session, owner.account, "a@example.com", "email", Tokens("a", "r", "2030-01-01T00:00:00Z", "2030-01-01T00:00:00Z"))
        val devices = app.deviceModel(session)
        // Each call waits for the coordinator state it depends on; single() throws unless exactly
        // one device was found.
        until { devices.coordinator.state.value.catalogLoaded }
        devices.coordinator.openSearch()
        until { devices.coordinator.state.value.devices.isNotEmpty() }
        devices.coordinator.connect(devices.coordinator.state.value.devices.single())
        until { devices.coordinator.state.value.phase == DiscoveryPhase.CONNECTED }
        // Stored in hotspot so tearDown closes it; inside this test it hides the class-level
        // runtime.
        val runtime = AccountHotspotFirmwareRuntime(scope, app, owner, { owner }, devices, { false }).also { hotspot = it }
        runtime.controller.present(true)
        // A version message also ends the wait, so a failed probe fails on the asserts below.
        until { runtime.controller.state.value.let { it.reportedVersion != null || it.versionMessage != null } }
        // The target comes from the BLE connection, yet its device id equals the saved LAN
        // identity's, and the V480 it reports is flagged as needing the legacy path.
        assertEquals("A1B2C3D4E5F6", runtime.controller.state.value.target?.deviceId)
        assertEquals("V480", runtime.controller.state.value.reportedVersion)
        assertTrue(runtime.controller.state.value.legacyRequired)
    }

    companion object {
        private lateinit var projector: StandIn
        private lateinit var firmware: StandIn

        @BeforeClass @JvmStatic
        fun start() {
            projector = StandIn("projector", "--version", "V480")
            // The projector joins the home SSID once, before any test, through its wifi_submit
            // endpoint.
            URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
            firmware = StandIn("firmware-server", "--from", "V480")
            // await returns the server's line that begins with "cert "; the rest of that line is a
            // certificate file path, which is passed to StandIn.trust.
            StandIn.trust(File(firmware.await("cert ").substringAfter("cert ")))
            // The scheme is rewritten to https because FirmwarePolicy.packageAddress refuses http
            // package addresses, as FirmwareRulesTest checks.
            System.setProperty("artpanda.firmware", firmware.url("/firmware/y02/stable/").replace("http:", "https:"))
        }

        @AfterClass @JvmStatic
        fun stop() {
            projector.close(); firmware.close()
            // Clearing the property keeps this server's origin out of later test classes.
            System.clearProperty("artpanda.firmware")
        }
    }
}
