package vip.artpanda.android.auth

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.onMain
import vip.artpanda.android.stubs.GoogleSignInStandIn
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class GoogleSignInTest {
    @Before
    fun setUp() {
        GoogleSignInStandIn.install(ApplicationProvider.getApplicationContext())
        GoogleSignInStandIn.cancel = false
    }

    @Test
    fun credentialCarriesTheNonceAndAClosedPickerIsACancellation() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val credential = onMain { GoogleSignIn().authorize(activity, "nonce-1") }
        assertEquals("google.user@example.com", credential.email)
        assertTrue(String(android.util.Base64.decode(credential.idToken.split(".")[1], android.util.Base64.URL_SAFE)).contains("\"nonce\":\"nonce-1\""))
        GoogleSignInStandIn.cancel = true
        assertTrue(runCatching { onMain { GoogleSignIn().authorize(activity, "nonce-2") } }.exceptionOrNull() is GoogleAuthorizationCancelled)
    }
}
