package vip.artpanda.android.app

import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.AppLauncher.Phone
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.MainActivity
import vip.artpanda.android.R
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.projector.BluetoothPermissions
import vip.artpanda.android.projector.ObservedPower
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.projector.WifiPage
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText

/**
 * A connected projector behind the hotspot firmware's version check (FirmwareHotspotController gates
 * its power while it reads the version; only legacy firmware keeps it gated), from MainActivity
 * against the projector stand-in (stubs/projector): 开机 wakes a projector in standby, a running V510
 * shows as on in the workbench after a relaunch, and a phone off Wi-Fi gets the projector tab's prompt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class FirmwareGateFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Robolectric gives each test a new application, so this is read per test instance.
     */
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private lateinit var activity: MainActivity
    private val runtime get() = activity.appModel.state.value.runtime!!
    /**
     * Re-read through runtime on each use, so it follows the current activity's coordinator.
     */
    private val devices get() = runtime.devices.coordinator

    @Before
    fun phone() {
        Phone.install()
        // Grants every permission BluetoothPermissions lists for API level 35, so the scan and
        // connect flows find them granted.
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
    }

    private fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        until { !activity.model.state.value.launching && activity.appModel.state.value.runtime != null }
    }

    /** The app started again with the account's V510 saved on the home Wi-Fi and added over Bluetooth LE, as adding it leaves it. */
    private fun relaunchWithTheSavedProjector() {
        ProjectorBleStandIn(app, home.port).install()
        val session = Phone.signInWithProjector(app)
        app.deviceCatalog.activate(session.id, session.accountId)
        // Remembers the LE name and address, then links that address to the LAN id A1B2C3D4E5F6
        // used in the record saved by signInWithProjector.
        app.deviceCatalog.update(session.id) { it.remember("YM_A1B2C3D4E5F6", "A1:B2:C3:D4:E5:F6", 1L).associate("A1:B2:C3:D4:E5:F6", "A1B2C3D4E5F6") }
        launch()
    }

    /**
     * On a time-out, the message shows whether the firmware check still blocks, the power state
     * and the workbench's power title.
     */
    private fun until(done: () -> Boolean) = runMainUntil(90, inStep = true, { "blocked=${devices.firmwareCheckBlocked.value} ${devices.power.state.value} ${runtime.devices.homeState.value.workbench.powerTitle}" }) { compose.waitForIdle(); done() }

    @Test
    fun powerOnWakesAProjectorInStandby() {
        StandIn("projector", "--power", "standby").use { standby ->
            ProjectorBleStandIn(app, standby.port).install()
            PhoneNetworkStandIn(app, standby.port).install().join("Artpanda-Home", "192.168.1.20")
            // A session with no saved projector, so the projector has to be added through the
            // search.
            EncryptedSessionStore(app).save(Phone.register())
            launch()
            compose.onNodeWithTag("projector.home.add").performClick()
            until { compose.onAllNodesWithText("YM_A1B2C3D4E5F6").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("YM_A1B2C3D4E5F6").performClick()
            // Its version can't be read while its LAN is off; once the check gives up, power is bound.
            until { devices.power.state.value.context != null && compose.onAllNodes(hasTestTag("projector.search.power-on") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("projector.search.power-on").performClick()
            until { devices.power.state.value.observed == ObservedPower.RUNNING }
            assertEquals(1, standby.lines.count { "cmd=0x50" in it && "-> 0101" in it })
            // Running, it is asked for its Wi-Fi; that cancelled, the workbench shows it on.
            until { runtime.devices.wifi.page.value != WifiPage.CLOSED }
            // Cancelling the Wi-Fi prompt returns the app to the workbench.
            compose.onNodeWithText(localizeAppText(app.resources, "取消")).performClick()
            // Restricted to the workbench, so that the same text elsewhere on screen doesn't
            // satisfy the wait.
            val on = hasAnyAncestor(hasTestTag("projector.workbench")) and hasText(localizeAppText(app.resources, "已开机"))
            until { compose.onAllNodes(on).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aRunningSupportedProjectorShowsAsOnInTheWorkbenchAfterARelaunch() {
        PhoneNetworkStandIn(app, home.port).install().join("Artpanda-Home", "192.168.1.20")
        relaunchWithTheSavedProjector()
        val on = localizeAppText(app.resources, "已开机")
        until { !devices.firmwareCheckBlocked.value && compose.onAllNodesWithText(on).fetchSemanticsNodes().isNotEmpty() }
        // The state keeps the source text; only what is displayed goes through localizeAppText.
        assertEquals("已开机", runtime.devices.homeState.value.workbench.powerTitle)
    }

    @Test
    fun aPhoneOffWifiIsAskedToJoinOneAndTheButtonOpensTheWifiSettings() {
        // Installed without join, so the phone is on no Wi-Fi for this test.
        PhoneNetworkStandIn(app, home.port).install()
        relaunchWithTheSavedProjector()
        val title = app.getString(R.string.projection_phone_wifi_title)
        until { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // Only the settings button inside the element that also holds the prompt's title is
        // clicked.
        compose.onNode(hasText(app.getString(R.string.login_wifi_settings)) and hasAnyAncestor(hasAnyDescendant(hasText(title)))).performClick()
        // Robolectric records the intent started by the click rather than opening the settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity?.action)
    }

    companion object {
        // A V510 projector on the phone's home Wi-Fi.
        private val home = StandIn("projector").also {
            URL("http://127.0.0.1:${it.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
        }

        @AfterClass @JvmStatic
        fun stop() = home.close()
    }
}
