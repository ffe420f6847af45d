package vip.artpanda.android.projector

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.Tokens
import vip.artpanda.android.onMain
import vip.artpanda.android.runMainUntil

/**
 * The projector workbench's jobs over the app's services: the workbench of a projector added over
 * Bluetooth LE (enter it; from the projector tab's workbench disconnect, connect again, remove) with
 * DeviceViewModel as AccountAppRuntime builds it, and on a saved projector reached over the phone's Wi-Fi the power page
 * (LAN power read, LAN shutdown), the projection mode (wall/table) and its removal, which clears the
 * Wi-Fi it saved, against the stand-in projector (stubs/projector).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArtpandaApplication::class, shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class], qualifiers = "zh-rCN-w411dp-h891dp")
class ProjectorWorkbenchJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private val session = AccountSession(accountId = UUID.randomUUID().toString(), email = "a@example.com", provider = "email", tokens = Tokens("a", "r", "2099-01-01T00:00:00Z", "2099-01-01T00:00:00Z"))
    private val lan = app.projectorLan
    private val identity = ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6")
    private val saved = WifiDeviceRecord(identity, "YM-D4E5F6", "192.168.1.20", "Artpanda-Home")
    private lateinit var projector: StandIn

    @Before
    fun setUp() {
        projector = StandIn("projector", "--ap", "Artpanda-Home:artpanda123:6")
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        ProjectorBleStandIn(app, projector.port).install()
        val phone = PhoneNetworkStandIn(app, projector.port).install()
        // The projector joins the home Wi-Fi from its settings page over its hotspot, then the phone
        // joins the same Wi-Fi.
        phone.join("YM-D4E5F6", ProjectorLanAddress.HOTSPOT)
        val home = onMain(inStep = true) { lan.networks(ProjectorLanAddress.HOTSPOT).first { it.ssid == "Artpanda-Home" } }
        onMain(inStep = true) { lan.submit(ProjectorLanAddress.HOTSPOT, home, "artpanda123") }
        phone.join("Artpanda-Home", "192.168.1.20")
        app.wifiDevices.activate(session.id, session.accountId)
        app.wifiDevices.save(session.id, saved)
    }

    @After
    fun tearDown() = projector.close()

    /** Turns the main looper, its clock kept in step with the real one: the LAN reads' time-outs race real requests. */
    private fun until(what: String, state: () -> Any?, condition: () -> Boolean) =
        runMainUntil(30, inStep = true, { "for $what: ${state()}" }, condition)

    private fun show(content: @Composable () -> Unit) {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
        compose.waitForIdle()
    }

    private fun model() = app.deviceModel(session)

    /** Search, connect and add the projector over Bluetooth, then enter the workbench. */
    private fun enterTheWorkbench(model: DeviceViewModel) {
        model.presentHome(true, false)
        until("the catalog", model.coordinator.state::value) { model.coordinator.state.value.catalogLoaded }
        model.newDeviceSearchRequested()
        model.coordinator.openSearch()
        until("an advertisement", model.coordinator.state::value) { model.coordinator.state.value.devices.isNotEmpty() }
        model.coordinator.connect(model.coordinator.state.value.devices.single())
        until("the connection", model.coordinator.state::value) { model.coordinator.state.value.phase == DiscoveryPhase.CONNECTED }
        model.coordinator.closeSearch()
        model.finishDeviceSearch()
        until("the workbench", model.homeState::value) { model.homeState.value.workbench.hasBle }
    }

    /**
     * Waits for the saved-Wi-Fi read to verify the projector and give the workbench device its record (a sheet opened
     * before that closes as stale), and returns the device's hotspot name. The link takes one operation at a time, so a
     * read that met the power read ends pending; it is read again, as the workbench's notice does.
     */
    private fun awaitWifiRead(model: DeviceViewModel): String {
        until("the Wi-Fi read", model.savedWifiRecovery.state::value) {
            val recovery = model.savedWifiRecovery.state.value
            if (recovery.phase == SavedWifiRecoveryPhase.PENDING && !recovery.checking) model.savedWifiRecovery.retry()
            recovery.phase == SavedWifiRecoveryPhase.READY &&
                model.homeState.value.workbench.selected?.record != null && !model.homeState.value.workbench.busy
        }
        return model.homeState.value.workbench.selected!!.record!!.hotspotSsid
    }

    @Test
    fun theWorkbenchDisconnectsItsDeviceFromItsSettingsAndConnectsItAgain() {
        val model = model()
        enterTheWorkbench(model)
        show { ProjectorHomeFeature(model, onProject = {}, onExpired = {}) }
        awaitWifiRead(model)
        compose.onNodeWithText("设备设置").performClick()
        compose.onNodeWithText("断开连接").performClick()
        until("the disconnection", model.homeState::value) { model.coordinator.liveConnection.value == null }
        compose.onNodeWithText("连接设备").performClick()
        compose.onNodeWithTag("projector.connection-prompt.confirm").performClick()
        compose.waitForIdle()
        until("the reconnection", model.homeState::value) { model.homeState.value.workbench.hasBle }
        assertEquals(WifiOnboardingHistory.SAVED_DEVICE, model.coordinator.liveConnection.value?.history)
    }

    @Test
    fun removingTheWorkbenchDeviceForgetsItsCatalogEntryAndHotspotName() {
        val model = model()
        enterTheWorkbench(model)
        show { ProjectorHomeFeature(model, onProject = {}, onExpired = {}) }
        val name = awaitWifiRead(model)
        compose.onNodeWithText("设备设置").performClick()
        compose.onNodeWithText("删除设备").performClick()
        compose.onNodeWithTag("projector.delete.confirm").performClick()
        until("the removal", model.workbenchRemoval.state::value) { model.coordinator.state.value.catalog.devices.isEmpty() }
        until("the removal's end", model.workbenchRemoval.state::value) { !model.workbenchRemoval.state.value.busy }
        assertNull(model.workbenchRemoval.state.value.error)
        assertTrue(app.hotspotHistory.read().isForgotten(name))
        assertNull(model.coordinator.liveConnection.value)
    }

    @Test
    fun thePowerPageReadsPowerOverTheLanAndShutsTheProjectorDown() {
        // The power page works on the saved projector the home screen has selected.
        app.selectedProjector.activate(session.id, session.accountId)
        app.selectedProjector.save(session.id, SelectedProjectorSnapshot("YM-D4E5F6", "Artpanda-Home", "192.168.1.20", identity.deviceId, verifiedAtMillis = 1L))
        val model = model()
        until("the saved projector", model.homeHistory.state::value) { model.homeHistory.state.value.selected != null }
        val control = model.createPowerControl()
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
        val mode = model().workbenchProjectionMode
        mode.update(WorkbenchProjectionModeContext(session.id, "YM-D4E5F6", identity.deviceId, saved, foreground = true))
        until("the mode reading", mode.state::value) { mode.state.value.mode != null }
        assertEquals(ProjectorProjectionMode.FRONT, mode.state.value.mode)
        assertTrue(mode.request())
        val prompt = mode.state.value.prompt!!
        assertEquals(ProjectorProjectionMode.SIDE, prompt.target)
        assertTrue(mode.confirm(prompt.id))
        until("the switch", mode.state::value) { !mode.state.value.switching }
        assertEquals(ProjectorProjectionMode.SIDE, mode.state.value.mode)
    }

    @Test
    fun removingAProjectorSavedOnWifiClearsTheWifiItSavedAndItsRecord() {
        val model = model()
        model.presentHome(true, false)
        until("the saved projector", model.homeState::value) { model.homeState.value.workbench.selectedName == saved.hotspotSsid }
        show { ProjectorHomeFeature(model, onProject = {}, onExpired = {}) }
        compose.onNodeWithText("设备设置").performClick()
        compose.onNodeWithText("删除设备").performClick()
        compose.onNodeWithTag("projector.delete.confirm").performClick()
        until("the removal", model.workbenchRemoval.state::value) {
            app.wifiDevices.forDevice(session.id, identity.deviceId) == null && !model.workbenchRemoval.state.value.busy
        }
        assertNull(model.workbenchRemoval.state.value.error)
        assertTrue(onMain(inStep = true) { lan.networks("192.168.1.20") }.none { it.saved })
    }
}
