package vip.artpanda.android.projector

import android.app.Application
import android.content.ComponentName
import android.net.Network
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn
import vip.artpanda.android.runMainUntil

/**
 * The projector tab's hotspot pages (ProjectorHotspotFeature with its sheets, joined to the hotspot
 * and LAN coordinators as DeviceViewModel builds them), the QR path and the phone-Wi-Fi prompt,
 * against the stand-in projector on the stand-in phone networks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PhoneConnectivityShadow::class], qualifiers = "w411dp-h891dp")
class ProjectorHotspotPagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val routes = HotspotResourceOwner<Network>()
    private val platform = AndroidHotspotPlatform(app, routes)
    private val lan = ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app) { routes.current() }::forAddress))
    private val devices = WifiDeviceStore(File(app.noBackupFilesDir, "wifi-devices"))
    private val hotspot = HotspotCoordinator(scope, platform, HotspotHistoryStore(File(app.noBackupFilesDir, "hotspots/names.json")), { true })
    private val connection = LanConnectionCoordinator(
        "session", UUID.randomUUID().toString(), scope, devices, lan, platform::currentSsid,
        AndroidWifiCandidates(app, preferred = { routes.current() })::current, SystemClock::elapsedRealtime, { true },
    )

    @Before
    fun setUp() {
        PhoneNetworkStandIn(app, projector.port).install()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @After
    fun tearDown() {
        connection.deactivate()
        hotspot.deactivate()
        scope.cancel()
    }

    @Test
    fun hotspotPageSearchesChoosesAndVerifiesANewProjector() {
        lateinit var actions: HotspotActions
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                ProjectorHotspotFeature(hotspot, connection::verifyHotspot) { state, given ->
                    actions = given
                    HotspotStatusCard(state, given.primary, given.cancel, given.switchDevice)
                }
            }
        }
        compose.waitForIdle()
        // Idle: the card's primary action searches, and the phone joins the projector's hotspot.
        compose.onNodeWithText("添加设备").performClick()
        runMainUntil { hotspot.state.value.phase == HotspotPhase.JOINED }
        // Choose it by name on the manual sheet.
        compose.runOnIdle { actions.manual() }
        compose.onNode(hasSetTextAction()).performTextInput("YM-D4E5F6")
        compose.onNodeWithText("连接热点").performClick()
        compose.waitForIdle()
        runMainUntil { hotspot.state.value.phase == HotspotPhase.JOINED && !hotspot.state.value.busy }
        compose.waitForIdle()
        // A projector with no saved record is verified over the LAN by its hotspot name.
        compose.onNodeWithText("核验并连接设备").performClick()
        runMainUntil { connection.state.value.phase != LanConnectionPhase.VERIFYING }
        assertEquals(LanConnectionPhase.READY, connection.state.value.phase)
        assertEquals("A1B2C3D4E5F6", devices.forHotspot("session", "YM-D4E5F6")?.identity?.deviceId)
    }

    @Test
    fun scannedHotspotCodeJoinsAndOtherCodesAreRefused() {
        // The decoder the scanner's camera view is given, reading a printed code.
        val decoder = DefaultDecoderFactory(ProjectorQrDecoder.formats, ProjectorQrDecoder.hints, "UTF-8", 2).createDecoder(mutableMapOf<DecodeHintType, Any>())
        fun scan(text: String): String {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
            val frame = RGBLuminanceSource(200, 200, pixels)
            // Mixed scanning reads every other camera frame inverted.
            return (decoder.decode(frame) ?: decoder.decode(frame))!!.text
        }
        assertNull(HotspotQrCode.parse(scan("http://192.168.68.1/")))
        val code = HotspotQrCode.parse(scan("WIFI:T:WPA;S:YM-D4E5F6;P:12345678;;"))!!
        assertTrue(hotspot.choose(code))
        runMainUntil { !hotspot.state.value.busy }
        assertEquals("YM-D4E5F6", hotspot.state.value.connectedSsid)
    }

    @Test
    fun phoneWifiPromptOpensWifiSettings() {
        var dismissed = false
        lateinit var activity: ComponentActivity
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            activity = it
            it.setContent { ProjectorPhoneWifiPrompt { dismissed = true } }
        }
        compose.onNodeWithText("Wi-Fi 设置").performClick()
        assertTrue(dismissed)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity?.action)
    }

    companion object {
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
