/*
 * Covers adding, setting up and removing a projector through MainActivity, with a fresh projector
 * process, Bluetooth LE and a home Wi-Fi connection prepared before each test. Setup grants the
 * Bluetooth permissions and joins the phone to the home network at 192.168.1.20. Each test then
 * signs in, either as a new account or with a projector already saved, and launches the activity.
 * The runtime and devices are read through getters rather than stored, so after a relaunch they
 * resolve to the new activity's objects. The tests check results both in the UI and directly on
 * the projector or in app stores.
 */
package vip.artpanda.android.app

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.projector.BluetoothPermissions
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.projector.WifiPage
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText

/**
 * Adding a projector from the projector tab (投影仪 → 添加设备) as a new account does it from
 * MainActivity, against the stand-in projector (stubs/projector) on Bluetooth LE and the phone's home
 * Wi-Fi: its Wi-Fi set-up from its card, the device version page of the added projector, and its removal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class ProjectorAdditionFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    /**
     * Created per test and closed in stop(), so the Wi-Fi state one test sets on the projector
     * cannot reach another.
     */
    private lateinit var projector: StandIn
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var session: AccountSession
    /**
     * Read on every access, so after scenario.close() and launch() this returns the new activity's
     * runtime.
     */
    private val runtime get() = activity.appModel.state.value.runtime!!
    private val devices get() = runtime.devices

    @Before
    fun phone() {
        Phone.install()
        projector = StandIn("projector")
        // Grants the permissions listed by BluetoothPermissions for API level 35, so scanning and
        // connecting need no permission prompt.
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        // The Bluetooth LE and phone-network setups both receive projector.port, so they reach the
        // same projector process.
        ProjectorBleStandIn(app, projector.port).install()
        PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
    }

    /**
     * Frees the projector started in phone() after every test, including failed ones.
     */
    @After
    fun stop() = projector.close()

    /**
     * The scenario is kept so a test can close the activity and launch it again.
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> activity = a } }
        // Both conditions are required: launching must have finished and the account runtime must
        // exist before any tab can be used.
        until { !activity.model.state.value.launching && activity.appModel.state.value.runtime != null }
    }

    /**
     * Along with the condition, a lambda is passed that formats the saved-Wi-Fi recovery state and
     * the power state for runMainUntil.
     */
    private fun until(done: () -> Boolean) = runMainUntil(60, inStep = true, { "${devices.savedWifiRecovery.state.value} ${devices.coordinator.power.state.value}" }) { compose.waitForIdle(); done() }

    private fun text(literal: String) = localizeAppText(app.resources, literal)

    /** A new account signed in: 投影仪 → 添加设备, and the stand-in projector tapped in the search sheet. */
    private fun addTheProjector() {
        // The new session is saved before launch so MainActivity restores it as the signed-in
        // account.
        session = Phone.register().also { EncryptedSessionStore(app).save(it) }
        launch()
        // Add is tapped only after the device catalog has loaded.
        until { devices.coordinator.state.value.catalogLoaded }
        compose.onNodeWithTag("projector.home.add").performClick()
        // The projector's name may show before it becomes clickable, so the wait requires both
        // text and a click action.
        until { compose.onAllNodes(hasText("YM_A1B2C3D4E5F6") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("YM_A1B2C3D4E5F6") and hasClickAction()).performClick()
    }

    @Test
    fun aNewProjectorsCardReadsItsWifiAndSetsItUp() {
        addTheProjector()
        // The card reads the projector's Wi-Fi over Bluetooth: not connected, so it opens 连接 Wi-Fi.
        until { devices.wifi.page.value != WifiPage.CLOSED }
        val home = hasText("Artpanda-Home") and hasClickAction() and isEnabled()
        until { compose.onAllNodes(home).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(home).performClick()
        // The works search field also accepts text input, so it is excluded to hit the password
        // field.
        compose.onNode(hasSetTextAction() and !hasTestTag("works.search")).performTextInput("artpanda123")
        compose.onNodeWithText(text("连接")).performClick()
        until { compose.onAllNodes(hasText(text("完成"))).fetchSemanticsNodes().isNotEmpty() }
        // 完成 hands the route on as 进入工作台 does: the stand-in joined the chosen network and the
        // workbench shows the projector on it.
        compose.onNodeWithText(text("完成")).performClick()
        until { compose.onAllNodes(hasAnyAncestor(hasTestTag("projector.workbench")) and hasText("Artpanda-Home")).fetchSemanticsNodes().isNotEmpty() }
        // device_info lists the SSID as two lowercase hex digits per byte, e.g. 'A' (65) becomes
        // "41", so the check looks for the SSID encoded that way.
        assertTrue(URL("http://127.0.0.1:${projector.port}/device_info").readText().contains("Artpanda-Home".toByteArray().joinToString("") { "%02x".format(it) }))
    }

    @Test
    fun theDeviceVersionPageReadsTheProjectorAddedOnTheHomeWifi() {
        // With the projector already joined to the home Wi-Fi, adding it offers 进入工作台 instead of
        // the Wi-Fi setup.
        URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
        addTheProjector()
        until { compose.onAllNodes(hasText(text("进入工作台")) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text("进入工作台")) and hasClickAction()).performClick()
        until { compose.onAllNodes(hasAnyAncestor(hasTestTag("projector.workbench")) and hasText("Artpanda-Home")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("navigation.tab.my").performClick()
        compose.onNodeWithText(text("设备版本")).performScrollTo().performClick()
        // The wait ends on either a finished check or a check error; the version shown comes from
        // the projector either way.
        until { runtime.firmware.state.value.let { it.checked || it.checkError != null } }
        compose.onNodeWithTag("profile.update.current-version").assertTextEquals("V510")
    }

    @Test
    fun aRemovedProjectorStaysRemovedAfterARelaunch() {
        URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
        // This sign-in already has the projector saved and selected, so the workbench offers 设备设置
        // at once.
        session = Phone.signInWithProjector(app)
        launch()
        until { compose.onAllNodes(hasText(text("设备设置")) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text("设备设置")).performClick()
        until { compose.onAllNodes(hasText(text("删除设备"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text("删除设备")).performClick()
        compose.onNodeWithTag("projector.delete.confirm").performClick()
        // Removal counts as done only when the saved Wi-Fi device entry is gone and the removal is
        // no longer busy; the error must then be null.
        until { app.wifiDevices.forDevice(session.id, "A1B2C3D4E5F6") == null && !devices.workbenchRemoval.state.value.busy }
        assertNull(devices.workbenchRemoval.state.value.error)
        assertNull(app.selectedProjector.snapshot(session.id))
        // Closing and relaunching proves the removal was persisted, not just held in memory.
        scenario.close()
        launch()
        // The check waits until home history has loaded, so an absent selection is not just a load
        // still pending.
        until { devices.homeHistory.state.value.loaded }
        assertNull(app.selectedProjector.snapshot(session.id))
        // With no projector left, the home screen offers the add button again.
        compose.onNodeWithTag("projector.home.add").assertExists()
    }
}
