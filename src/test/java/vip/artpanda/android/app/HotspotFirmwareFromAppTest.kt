package vip.artpanda.android.app

import android.content.SharedPreferences
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.junit.AfterClass
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import vip.artpanda.android.R
import vip.artpanda.android.StandIn
import vip.artpanda.android.firmware.FirmwareUpgradePhase
import vip.artpanda.android.projector.BluetoothPermissions
import vip.artpanda.android.projector.DiscoveryPhase
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText

/**
 * The hotspot (legacy) firmware path as the signed-in app joins it: a V480 projector of the account,
 * on the phone's home Wi-Fi and connected over Bluetooth LE (stubs/projector), whose online check
 * finds nothing (the firmware stand-in's release upgrades only from V500), so the device version
 * page offers the hotspot upgrade of FirmwareHotspotFeature. Its jobs: the version read on connecting
 * (over the router, or over the projector's hotspot and back to the home Wi-Fi), the prompt to join
 * the projector's Wi-Fi, the upgrade up to the app's own catalog, and the restart once it was sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class HotspotFirmwareFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private lateinit var activity: MainActivity
    private lateinit var phone: PhoneNetworkStandIn
    private val runtime get() = activity.appModel.state.value.runtime!!
    private val hotspot get() = runtime.hotspotFirmware.state.value

    @Before
    fun signedIn() {
        Phone.install()
        System.setProperty("artpanda.firmware", firmware.url("/firmware/y02/stable/").replace("http:", "https:"))
        shadowOf(app).grantPermissions(*BluetoothPermissions.required(35).toTypedArray())
        ProjectorBleStandIn(app, projector.port).install()
        phone = PhoneNetworkStandIn(app, projector.port).install().apply { join("Artpanda-Home", "192.168.1.20") }
        Phone.signInWithProjector(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        until { !activity.model.state.value.launching && activity.appModel.state.value.runtime != null }
    }

    /** The projector tab's "添加设备": the projector is found and connected over Bluetooth LE. */
    private fun connect() {
        val devices = runtime.devices.coordinator
        until { devices.state.value.catalogLoaded }
        compose.onNodeWithTag("projector.workbench.add-device").performClick()
        until { devices.state.value.devices.isNotEmpty() }
        devices.connect(devices.state.value.devices.single())
        until { devices.state.value.phase == DiscoveryPhase.CONNECTED }
        devices.closeSearch()
    }

    private fun until(done: () -> Boolean) = runMainUntil(60, inStep = true) { compose.waitForIdle(); done() }

    private fun text(id: Int) = localizeAppText(app.resources, app.getString(id))

    @Test
    fun theLegacyProjectorIsReadAndItsHotspotUpgradeStopsWhereTheAppsCatalogListsNoRelease() {
        connect()
        // Connected, the projector's version is read at once: the legacy path is required.
        until { hotspot.reportedVersion != null }
        assertEquals("V480", hotspot.reportedVersion)
        assertTrue(hotspot.legacyRequired)
        // Legacy firmware keeps the projector's power gated.
        assertTrue(runtime.devices.coordinator.firmwareCheckBlocked.value)
        compose.onNodeWithTag("navigation.tab.my").performClick()
        compose.onNodeWithText(localizeAppText(activity.resources, "设备版本")).performScrollTo().performClick()
        // The online check finds no release for V480; the one button offers the hotspot upgrade.
        until { compose.onAllNodes(hasTestTag("profile.update.upgrade") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("profile.update.upgrade").performClick()
        compose.onNodeWithText(text(R.string.firmware_hotspot_legacy_title)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.firmware_hotspot_confirm)).performClick()
        until { hotspot.phase is FirmwareUpgradePhase.Failed }
        val failure = (hotspot.phase as FirmwareUpgradePhase.Failed).message
        assertEquals(text(R.string.firmware_hotspot_catalog_missing), localizeAppText(app.resources, failure))
        compose.onNodeWithText(localizeAppText(app.resources, failure)).assertIsDisplayed()
        assertTrue(projector.lines.none { "upload_submit" in it })
    }

    @Test
    fun aPhoneOffTheProjectorsWifiIsAskedToJoinItAndTheVersionIsReadOnceItHas() {
        phone.join("Cafe", "10.0.0.20")
        connect()
        until { hotspot.networkPrompt != null }
        compose.onNodeWithText(text(R.string.firmware_router_wifi_title)).assertIsDisplayed()
        // Switched, the read goes on by itself.
        phone.join("Artpanda-Home", "192.168.1.20")
        until { hotspot.reportedVersion != null }
        assertEquals("V480", hotspot.reportedVersion)
        assertEquals(0, compose.onAllNodesWithText(text(R.string.firmware_router_wifi_title)).fetchSemanticsNodes().size)
    }

    @Test
    fun aProjectorOnItsOwnHotspotIsReadThereAndThePhoneReturnsToItsHomeWifi() {
        StandIn("projector", "--version", "V480").use { alone ->
            ProjectorBleStandIn(app, alone.port).install()
            phone = PhoneNetworkStandIn(app, alone.port).install().apply { join("Artpanda-Home", "192.168.1.20") }
            // The Wi-Fi to return to, as the app keeps it while the phone is on the projector's hotspot.
            val returns = app.getSharedPreferences("firmware_wifi_return", 0)
            val kept = mutableListOf<String?>()
            val watch = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key -> kept += prefs.getString(key, null) }
            returns.registerOnSharedPreferenceChangeListener(watch)
            connect()
            until { hotspot.reportedVersion != null && !hotspot.returningToWifi }
            assertEquals("V480", hotspot.reportedVersion)
            assertEquals(listOf("Artpanda-Home", null), kept)
            assertTrue(returns.all.isEmpty())
        }
    }

    @Test
    fun theSheetsRestartAfterASubmittedUpgradeClearsTheLegacyDeviceAndReplacesTheRuntime() {
        connect()
        until { hotspot.reportedVersion != null }
        val old = runtime
        // Where a legacy upgrade's run leaves the controller once the projector took the package;
        // the run can't get there here, as the firmware stand-in can't sign for the app's key.
        old.hotspotFirmware.apply {
            submittedTarget = hotspot.target
            resetDeviceOnRestart = true
            mutable.update { it.copy(phase = FirmwareUpgradePhase.Submitted, dialog = true) }
        }
        compose.onNodeWithText(text(R.string.firmware_hotspot_restart_app)).performClick()
        until { activity.appModel.state.value.runtime.let { it != null && it !== old } }
        assertFalse(old.isCurrent())
        assertNull(app.wifiDevices.forDevice(old.owner.session, "A1B2C3D4E5F6"))
    }

    companion object {
        private val projector = StandIn("projector", "--version", "V480").also {
            URL("http://127.0.0.1:${it.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
        }
        private val firmware = StandIn("firmware-server", "--from", "V500").also {
            StandIn.trust(File(it.await("cert ").substringAfter("cert ")))
        }

        @AfterClass @JvmStatic
        fun stop() {
            projector.close()
            firmware.close()
        }
    }
}
