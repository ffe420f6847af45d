package vip.artpanda.android.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import java.net.URL
import vip.artpanda.android.StandIn
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorBleStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.AppLauncher.Phone
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.MainActivity
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.projector.HotspotPhase
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.CameraSurfaceShadow
import vip.artpanda.android.stubs.PhoneCameraShadow
import vip.artpanda.android.stubs.PhoneCameraStandIn
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText

/**
 * The projector tab's idle home of a new account (no projector yet, the phone on its home Wi-Fi)
 * from MainActivity, against the stand-in projector (stubs/projector) and the phone's camera
 * stand-in (stubs/camera): each way in of the home's search entry runs its job.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class, PhoneCameraShadow::class, CameraSurfaceShadow::class],
)
class ProjectorHomeEntriesFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private lateinit var activity: MainActivity
    private val devices get() = activity.appModel.state.value.runtime!!.devices
    private val hotspot get() = devices.hotspot.state.value
    private lateinit var phone: PhoneNetworkStandIn

    @Before
    fun phone() {
        Phone.install()
        phone = PhoneNetworkStandIn(app, Phone.projector.port).install().apply { join("Artpanda-Home", "192.168.1.20") }
    }

    /** A new account signed in on this phone, MainActivity launched on the projector tab. */
    private fun launch() {
        EncryptedSessionStore(app).save(Phone.register())
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        until { !activity.model.state.value.launching && activity.appModel.state.value.runtime != null }
    }

    /** Turns the main looper, and with [clock] the composition's clock too, which the home's periodic reads run on. */
    private fun until(clock: Boolean = false, done: () -> Boolean) =
        runMainUntil(60, inStep = true, { hotspot }) { if (clock) compose.mainClock.advanceTimeBy(100) else compose.waitForIdle(); done() }

    private fun node(literal: String) = compose.onNodeWithText(localizeAppText(app.resources, literal))

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(literal: String) = node(literal).performScrollTo().performClick()

    @Test
    fun searchingTheProjectorsHotspotJoinsItAndItIsVerifiedThereAndSelected() {
        launch()
        // The phone's system picker (PhoneNetworkStandIn) lists the projector's access point and it is chosen.
        tap("搜索设备热点")
        until { hotspot.phase == HotspotPhase.JOINED }
        assertEquals("YM-D4E5F6", hotspot.connectedSsid)
        until { devices.homeState.value.workbench.selectedName == "YM-D4E5F6" && devices.homeState.value.workbench.canProject }
        // Its 连接设备 verifies it at the hotspot address (the stand-in) and selects it: the workbench's current device.
        tap("连接设备")
        compose.onNodeWithTag("projector.connection-prompt.confirm").performClick()
        until { devices.homeHistory.state.value.selected?.deviceId == "A1B2C3D4E5F6" && devices.homeState.value.workbench.hasLan }
        assertEquals(PhoneNetworkStandIn.HOTSPOT_ADDRESS, devices.homeHistory.state.value.selected?.ipAddress)
        node("当前设备").assertExists()
    }

    @Test
    fun aHotspotNameTypedInIsJoined() {
        launch()
        tap("手动连接")
        // An empty name can't be sent.
        node("连接热点").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("YM-D4E5F6")
        node("连接热点").performClick()
        until { hotspot.phase == HotspotPhase.JOINED }
        assertEquals("YM-D4E5F6", hotspot.connectedSsid)
    }

    @Test
    fun theProjectorsCodeScannedByTheCameraJoinsItsHotspot() {
        PhoneCameraStandIn.install(app).pointAt("WIFI:S:YM-D4E5F6;T:WPA;P:${PhoneNetworkStandIn.HOTSPOT_PASSPHRASE};;")
        launch()
        tap("扫码连接")
        until { hotspot.phase == HotspotPhase.JOINED }
        assertEquals("YM-D4E5F6", hotspot.connectedSsid)
    }

    @Test
    fun theCurrentConnectionIsCheckedAfterJoiningInThePhonesSettings() {
        launch()
        // On the projector's hotspot and back home, as the home's 3 s reading sees it: that hotspot stays chosen.
        phone.join("YM-D4E5F6", PhoneNetworkStandIn.HOTSPOT_ADDRESS)
        until(clock = true) { hotspot.phase == HotspotPhase.JOINED }
        phone.join("Artpanda-Home", "192.168.1.20")
        until(clock = true) { hotspot.phase == HotspotPhase.IDLE }
        // Joined again in the phone's settings, the check confirms it and remembers it (the reading doesn't).
        phone.join("YM-D4E5F6", PhoneNetworkStandIn.HOTSPOT_ADDRESS)
        tap("检查当前连接")
        until { hotspot.phase == HotspotPhase.JOINED }
        assertEquals(listOf("YM-D4E5F6"), hotspot.knownSsids)
    }

    @Test
    fun thePowerPageWakesAProjectorInStandbyOverBluetoothAndShutsItDownOverTheLan() {
        // A projector on the home Wi-Fi, in standby: its LAN side answers nothing until it is woken.
        StandIn("projector").use { standby ->
            URL(standby.url("/wifi_submit?ssid=Artpanda-Home&password=artpanda123")).readBytes()
            URL(standby.url("/misc_submit?type=shutdown")).readBytes()
            val device = "projector.power.device.${ProjectorBleStandIn(app, standby.port).install().address}"
            PhoneNetworkStandIn(app, standby.port).install().join("Artpanda-Home", "192.168.1.20")
            launch()
            tap("蓝牙开机与设备电源")
            until { shows(hasTestTag(device)) }
            compose.onNodeWithTag(device).performClick()
            until { shows(hasTestTag("projector.power.on")) }
            compose.onNodeWithTag("projector.power.on").performClick()
            compose.onNodeWithTag("projector.power.confirm-on").performClick()
            until { shows(hasTestTag("projector.power.off") and isEnabled()) }
            compose.onNodeWithTag("projector.power.off").performClick()
            compose.onNodeWithTag("projector.power.confirm-off").performClick()
            until { standby.lines.any { "misc_submit?type=shutdown -> 200" in it } }
        }
    }
}
