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
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.SelectedProjectorSnapshot
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.works.ProjectOwner

/**
 * The profile page "设备版本" as AccountAppRuntime builds it: AccountFirmwareRuntime over the app's
 * services, its FirmwareProfileController shown in FirmwareUpdatePanel, the version read over the
 * phone's Wi-Fi from stubs/projector (V500, on the router address 192.168.1.20) and the update found
 * on stubs/firmware-server, which can't sign for the projector's key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArtpandaApplication::class, shadows = [PhoneConnectivityShadow::class])
class FirmwareProfileJobsTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest has no plain ComponentActivity for the page to be shown in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private val owner = ProjectOwner("session", UUID.randomUUID().toString())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var runtime: AccountFirmwareRuntime

    @Before
    fun setUp() {
        PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        app.selectedProjector.activate(owner.session, owner.account)
        app.wifiDevices.activate(owner.session, owner.account)
        val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
        app.wifiDevices.save(owner.session, WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home"))
        app.selectedProjector.save(
            owner.session,
            SelectedProjectorSnapshot("Artpanda", "Artpanda-Home", "192.168.1.20", "A1B2C3D4E5F6", verifiedAtMillis = 1L),
        )
        val hotspot = app.newHotspotPlatform()
        runtime = AccountFirmwareRuntime(scope, app, owner, { owner }, hotspot::currentSsid, { false })
        compose.setContent {
            val state by runtime.profile.state.collectAsState()
            Column {
                FirmwareUpdatePanel(state, { runtime.profile.upgrade() }, { runtime.profile.check() }, {})
            }
        }
        runtime.profile.present(true)
        until { runtime.profile.state.value.checked || runtime.profile.state.value.checkError != null }
    }

    @After
    fun tearDown() {
        runtime.close()
        scope.cancel()
    }

    private fun until(done: () -> Boolean) = runMainUntil(30) { compose.waitForIdle(); done() }

    @Test
    fun theDeviceVersionPageReadsTheVersionOverTheLanAndFindsTheUpdate() {
        compose.onNodeWithTag("profile.update.current-version").assertTextEquals("V500")
        compose.onNodeWithTag("profile.update.latest-version").assertTextEquals("V520")
        assertTrue(runtime.profile.state.value.hasUpdate)
    }

    @Test
    fun anUpgradeTheCodesKeyDoesNotSignIsRefusedAndNothingIsUploaded() {
        compose.onNodeWithTag("profile.update.upgrade").performClick()
        until { runtime.installer.state.value.phase is FirmwareUpgradePhase.Failed }
        assertEquals(FirmwareUpgradePhase.Failed(FirmwarePackageFailure.SIGNATURE.description), runtime.installer.state.value.phase)
        assertTrue(projector.lines.none { "upload_submit" in it })
        assertTrue(String(URL("http://127.0.0.1:${projector.port}/setting_get").readBytes()).contains("\"V500\""))
    }

    companion object {
        private lateinit var projector: StandIn
        private lateinit var firmware: StandIn

        @BeforeClass @JvmStatic
        fun start() {
            projector = StandIn("projector", "--version", "V500")
            URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
            firmware = StandIn("firmware-server", "--from", "V500")
            StandIn.trust(File(firmware.await("cert ").substringAfter("cert ")))
            System.setProperty("artpanda.firmware", firmware.url("/firmware/y02/stable/").replace("http:", "https:"))
        }

        @AfterClass @JvmStatic
        fun stop() {
            projector.close(); firmware.close()
            System.clearProperty("artpanda.firmware")
        }
    }
}
