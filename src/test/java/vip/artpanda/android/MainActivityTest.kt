package vip.artpanda.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability

/** The program from its start: MainActivity with the stand-ins, signed in by email, shows its three tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class MainActivityTest {
    /**
     * An empty rule starts no activity of its own; it finds the Compose content of the activity
     * that ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun phone() = AppLauncher.Phone.install()

    @Test
    fun signsInAndShowsTheTabs() {
        // A fresh account with a random email, so each run signs in as a new user; its password is
        // the one typed below.
        val email = AppLauncher.Phone.register().email
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Waits for the launch screen and the legal text to finish, so the login controls are
        // there to click.
        runMainUntil { activity.model.state.value.let { !it.launching && !it.legalLoading } }
        compose.onNodeWithTag("login.legal-consent").performClick()
        compose.onNodeWithTag("login.email-entry").performClick()
        compose.onNodeWithTag("login.email").performTextInput(email)
        compose.onNodeWithTag("login.password").performTextInput("secret-123")
        compose.onNodeWithTag("login.submit").performClick()
        runMainUntil(30) { activity.appModel.state.value.runtime != null }
        compose.waitForIdle()
        listOf("projector", "works", "my").forEach { compose.onNodeWithTag("navigation.tab.$it").assertExists() }
    }
}
