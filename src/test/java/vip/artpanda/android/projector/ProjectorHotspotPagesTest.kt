/*
 * Renders the projector tab's Compose screens in a ComponentActivity under Robolectric with zh-CN
 * resources, so the assertions match Chinese labels. The DeviceViewModel is built lazily from file
 * stores in noBackupFilesDir and the Android platform adapters. One HotspotResourceOwner hands the
 * network currently routed for the hotspot to the LAN sockets, the Wi-Fi candidates and the
 * projection Wi-Fi reader, so all three follow the phone's hotspot join. Each test installs the
 * BLE and phone-network helpers against a class-wide projector process, shows content through
 * show(), and waits on model state with runMainUntil.
 */
package vip.artpanda.android.projector

import android.app.Application
import android.content.ComponentName
import android.net.Network
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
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
import kotlinx.coroutines.flow.MutableStateFlow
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
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.auth.Tokens
import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.runMainUntil

/**
 * The projector tab (ProjectorHomeFeature with a DeviceViewModel as the account runtime builds it):
 * its search entry, its hotspot pages and their sheets, the QR path and the phone-Wi-Fi prompt,
 * against the stand-in projector (Bluetooth LE and LAN) on the stand-in phone networks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class], qualifiers = "zh-rCN-w411dp-h891dp")
class ProjectorHotspotPagesTest {
    /**
     * The rule is empty because show() launches its own activities.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This shared owner is what makes the sockets, candidates and projection Wi-Fi use the same
     * hotspot network.
     */
    private val routes = HotspotResourceOwner<Network>()
    private val platform = AndroidHotspotPlatform(app, routes)
    /**
     * The store is kept as a field so a test can read the record that LAN verification saves.
     */
    private val devices = WifiDeviceStore(File(app.noBackupFilesDir, "wifi-devices"))
    private val session = AccountSession(
        accountId = UUID.randomUUID().toString(), email = "u@example.com", provider = "email",
        tokens = Tokens("access", "refresh", "2099-01-01T00:00:00Z", "2099-01-01T00:00:00Z"),
    )
    private lateinit var stand: ProjectorBleStandIn
    // As AccountAppRuntime builds it from the application's services.
    private val model by lazy {
        // Because it is lazy, the model is first built inside a test, after setUp has installed
        // the BLE and phone-network helpers.
        DeviceViewModel(
            session = session,
            auth = MutableStateFlow(AuthUiState(session = session)),
            transport = AndroidBluetoothTransport(app),
            catalog = DeviceCatalogStore(File(app.noBackupFilesDir, "devices")),
            capabilities = WifiScanCapabilityStore(File(app.noBackupFilesDir, "wifi-capabilities")),
            checkpoints = WifiCheckpointStore(File(app.noBackupFilesDir, "wifi-transactions")),
            lan = ProjectorLanClient(ProjectorLanHttpTransport(AndroidLanSockets(app) { routes.current() }::forAddress)),
            phonePlatform = AndroidPhoneWifiPlatform(app),
            hotspotPlatform = platform,
            hotspotHistory = HotspotHistoryStore(File(app.noBackupFilesDir, "hotspots/names.json")),
            wifiDevices = devices,
            candidates = AndroidWifiCandidates(app, preferred = { routes.current() })::current,
            selectedProjector = SelectedProjectorStore(File(app.noBackupFilesDir, "selected-projector")),
            projectionModeNetwork = AndroidProjectionWifi(app) { routes.current() }.let { wifi -> { checkNotNull(wifi.current()) } },
        )
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        stand = ProjectorBleStandIn(app, projector.port).install()
        PhoneNetworkStandIn(app, projector.port).install()
        // Registering ComponentActivity lets ActivityScenario launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @After
    fun tearDown() = model.deactivate()

    /**
     * The activity is captured inside onActivity, and waitForIdle lets the first composition
     * finish before it is returned.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity {
        lateinit var shown: ComponentActivity
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            shown = it
            it.setContent(content = content)
        }
        compose.waitForIdle()
        return shown
    }

    @Test
    fun projectorTabSearchesForAProjectorToAdd() {
        show { ProjectorHomeFeature(model, onProject = {}, onExpired = {}) }
        compose.onNodeWithText("投影仪").assertExists()
        compose.onNodeWithTag("projector.home.add").performClick()
        // Waits until the search triggered by the add button lists a device, whose name must then
        // be on screen.
        runMainUntil { model.coordinator.state.value.devices.isNotEmpty() }
        compose.onNodeWithText(stand.name).assertExists()
    }

    @Test
    fun hotspotPageSearchesChoosesVerifiesAndSelectsANewProjector() {
        lateinit var actions: HotspotActions
        // The hotspot page as the projector tab nests it; a verified route is then accepted as the tab does.
        show {
            // The slot keeps the HotspotActions it is handed, so the test can call manual(), which
            // this minimal card shows no button for.
            ProjectorNetworkFeature(model, onOpenWifi = {}) { state, given, _, _ ->
                actions = given
                HotspotStatusCard(state, given.primary, given.cancel, given.switchDevice)
            }
        }
        // Idle: the card's primary action searches, and the phone joins the projector's hotspot.
        compose.onNodeWithText("添加设备").performClick()
        // Pressing the idle card's button searches, and the phone joins the projector's hotspot.
        runMainUntil { model.hotspot.state.value.phase == HotspotPhase.JOINED }
        // Choose it by name on the manual sheet.
        compose.runOnIdle { actions.manual() }
        compose.onNode(hasSetTextAction()).performTextInput("YM-D4E5F6")
        compose.onNodeWithText("连接热点").performClick()
        compose.waitForIdle()
        // The phase was already JOINED from the first join, so the wait also requires that nothing
        // is busy, which shows the manual join has finished.
        runMainUntil { model.hotspot.state.value.phase == HotspotPhase.JOINED && !model.hotspot.state.value.busy }
        compose.waitForIdle()
        // A projector with no saved record is verified over the LAN by its hotspot name.
        compose.onNodeWithText("核验并连接设备").performClick()
        runMainUntil { model.lanConnection.state.value.phase != LanConnectionPhase.VERIFYING }
        // ready is null if verification failed, and the !! then ends the test.
        val verified = model.lanConnection.state.value.ready!!
        // Verification saved a record under the hotspot name, carrying the projector's device id.
        assertEquals("A1B2C3D4E5F6", devices.forHotspot(session.id, "YM-D4E5F6")?.identity?.deviceId)
        // The callback throws, so the test fails if acceptVerifiedLan ever calls it.
        compose.runOnIdle { model.acceptVerifiedLan(verified) { error("not saved") } }
        runMainUntil { model.selectedProjector.snapshot(session.id) != null }
        assertEquals("A1B2C3D4E5F6", model.selectedProjector.snapshot(session.id)?.deviceId)
    }

    @Test
    fun scannedHotspotCodeJoinsAndOtherCodesAreRefused() {
        // The decoder the scanner's camera view is given, reading a printed code.
        val decoder = DefaultDecoderFactory(ProjectorQrDecoder.formats, ProjectorQrDecoder.hints, "UTF-8", 2).createDecoder(mutableMapOf<DecodeHintType, Any>())
        fun scan(text: String): String {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            // Pixel index it maps to column it % 200 and row it / 200. Set modules are opaque
            // black, and -1 is opaque white.
            val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
            val frame = RGBLuminanceSource(200, 200, pixels)
            // Mixed scanning reads every other camera frame inverted.
            return (decoder.decode(frame) ?: decoder.decode(frame))!!.text
        }
        // A plain web link is not a Wi-Fi code, so parse returns null.
        assertNull(HotspotQrCode.parse(scan("http://192.168.68.1/")))
        val code = HotspotQrCode.parse(scan("WIFI:T:WPA;S:YM-D4E5F6;P:12345678;;"))!!
        // choose returns true once it accepts the parsed code and starts joining the SSID it
        // names.
        assertTrue(model.hotspot.choose(code))
        runMainUntil { !model.hotspot.state.value.busy }
        assertEquals("YM-D4E5F6", model.hotspot.state.value.connectedSsid)
    }

    @Test
    fun phoneWifiPromptOpensWifiSettingsAndIsDismissed() {
        val activity = show { ProjectorHomeFeature(model, onProject = {}, onExpired = {}) }
        // What a saved device's LAN restore asks for when the phone is on no Wi-Fi.
        compose.runOnIdle { model.phoneWifiRequest.value = true }
        compose.onNodeWithText("Wi-Fi 设置").performClick()
        // The button starts an activity with the system Wi-Fi settings action, which the shadow
        // records.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity?.action)
        compose.onNodeWithText("Wi-Fi 设置").assertDoesNotExist()
        // Following the prompt also dismisses it and clears needsPhoneWifi.
        assertEquals(false, model.needsPhoneWifi.value)
    }

    /**
     * A single projector with default options serves every test in the class.
     */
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
