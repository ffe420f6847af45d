package vip.artpanda.android.app

import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.AppLauncher.Phone
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.MainActivity
import vip.artpanda.android.StandIn
import vip.artpanda.android.firmware.FirmwarePackageFailure
import vip.artpanda.android.firmware.FirmwareUpgradePhase
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText

/**
 * Firmware as the signed-in app joins it (MainActivity -> AuthenticatedApp), against the stand-ins of
 * AppLauncher.Phone: an account that saved a V480 projector on its home Wi-Fi, whose update the
 * firmware stand-in offers but can't sign.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class FirmwareFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    /**
     * Read anew on each use; it throws if it is used before sign-in has set the runtime.
     */
    private val runtime get() = activity.appModel.state.value.runtime!!

    @Before
    fun signedIn() {
        Phone.install()
        val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
        PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        Phone.signInWithProjector(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Both conditions must hold: the launch screen has gone and the saved session has produced
        // a runtime.
        runMainUntil(30) { !activity.model.state.value.launching && activity.appModel.state.value.runtime != null }
    }

    private fun openTheDeviceVersionPage() {
        compose.onNodeWithTag("navigation.tab.my").performClick()
        // The text is looked up in the form localizeAppText gives for the activity's resources;
        // the row is scrolled into view before it is clicked.
        compose.onNodeWithText(localizeAppText(activity.resources, "设备版本")).performScrollTo().performClick()
        // Waits until the version check has finished, whether it succeeded or failed.
        runMainUntil(30) { runtime.firmware.state.value.let { it.checked || it.checkError != null } }
        compose.waitForIdle()
    }

    @Test
    fun theDeviceVersionPageShowsTheVersionReadFromTheProjector() {
        openTheDeviceVersionPage()
        compose.onNodeWithTag("profile.update.current-version").assertIsDisplayed().assertTextEquals("V480")
        compose.onNodeWithTag("profile.update.latest-version").assertTextEquals("V520")
    }

    @Test
    fun theScreenStaysOnWhileTheUpgradeRunsAndNotAfterTheRefusal() {
        openTheDeviceVersionPage()
        // The first child of the content view's first child, whose keepScreenOn flag the upgrade
        // toggles.
        val host = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        var keptOn = false
        compose.onNodeWithTag("profile.update.upgrade").performClick()
        // The flag is polled on every looper turn and latched in keptOn, because it may be set
        // only while the upgrade runs, before the refusal clears it.
        runMainUntil(60) {
            compose.waitForIdle()
            keptOn = keptOn || host.keepScreenOn
            runtime.firmwareInstaller.state.value.phase is FirmwareUpgradePhase.Failed
        }
        compose.waitForIdle()
        // The upgrade ends on the signature refusal and not on some other failure.
        assertEquals(FirmwareUpgradePhase.Failed(FirmwarePackageFailure.SIGNATURE.description), runtime.firmwareInstaller.state.value.phase)
        assertTrue(keptOn)
        assertFalse(host.keepScreenOn)
    }

    @Test
    fun theVersionLoadingDialogShowsWhileTheProjectorsIdentityIsRead() {
        // As IdentityObserver reports it while it reads a newly connected projector's identity over Bluetooth.
        runtime.hotspotFirmware.setReadingIdentity(true)
        compose.onNodeWithTag("firmware.version.loading").assertIsDisplayed()
        runtime.hotspotFirmware.setReadingIdentity(false)
        compose.onNodeWithTag("firmware.version.loading").assertDoesNotExist()
    }

    @Test
    fun theHotspotPermissionRequestIsAnsweredByTheFeatureTheAppShows() {
        // Runs on the main dispatcher, so it only makes progress while runMainUntil turns the
        // looper.
        val request = CoroutineScope(Dispatchers.Main).async { runtime.hotspotFirmware.awaitPermissions() }
        runMainUntil { compose.waitForIdle(); request.isCompleted }
        assertNull(request.getCompletionExceptionOrNull())
        // The counter records this single request, which the page the app shows has answered.
        assertEquals(1L, runtime.hotspotFirmware.state.value.permissionRequest)
    }

    companion object {
        // Phone's own projector reports V510, which the firmware stand-in's V520 does not upgrade from.
        private val projector = StandIn("projector", "--version", "V480").also {
            URL("http://127.0.0.1:${it.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
        }

        @AfterClass @JvmStatic
        fun stop() = projector.close()
    }
}
