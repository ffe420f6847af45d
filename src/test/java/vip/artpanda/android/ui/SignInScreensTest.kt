/*
 * Registers an account directly through AuthApi, then drives the sign-in UI in a bare
 * ComponentActivity and checks that the view model ends up holding a session for that email. Every
 * screen draws from the one AuthViewModel state flow, and each action object takes the model, so a
 * click changes state and recomposition picks the screen. The order is fixed: register and install
 * the keystore before building the model and launching the activity, wait for the legal catalog,
 * then tick consent before the email sheet can open.
 */
package vip.artpanda.android.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.BackAction
import vip.artpanda.android.CloseFormAction
import vip.artpanda.android.CloseLegalAction
import vip.artpanda.android.EditFieldAction
import vip.artpanda.android.OpenLegalAction
import vip.artpanda.android.ReloadLegalAction
import vip.artpanda.android.RequestCodeAction
import vip.artpanda.android.SelectModeAction
import vip.artpanda.android.ShowEmailAction
import vip.artpanda.android.StandIn
import vip.artpanda.android.SubmitAction
import vip.artpanda.android.ToggleConsentAction
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.auth.EmailChallenge
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.auth.GoogleSignIn
import vip.artpanda.android.auth.SessionRepository
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.AndroidKeyStoreStandIn

/**
 * The welcome screen, legal reader and email sheet, joined to AuthViewModel through the root
 * actions as MainActivity joins them, against the account stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "zh-rCN-w411dp-h891dp")
class SignInScreensTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds the
     * content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandIn("account-server")
    private val email = "u${UUID.randomUUID().toString().take(8)}@example.com"

    @After
    fun close() = server.close()

    @Test
    fun consentLegalReaderAndEmailSignIn() {
        val api = AuthApi(server.url("/api/v1/"))
        runBlocking {
            val receipt = api.requestCode(email, "register")
            // The code is whatever follows the last space in the line that await returns for this
            // address and purpose.
            val code = server.await("code $email register").substringAfterLast(' ')
            // Registers with every id from legalCatalog, so the password sign-in later in the test
            // has an existing account to reach.
            api.register(EmailChallenge(email, "register", receipt), code, "secret-123", api.legalCatalog().map { it.id })
        }
        // Must come before EncryptedSessionStore is built below, which needs an "AndroidKeyStore"
        // provider.
        AndroidKeyStoreStandIn.install()
        // ActivityScenario.launch resolves the activity through the package manager, which
        // Robolectric leaves empty for a plain ComponentActivity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val model = AuthViewModel(api, SessionRepository(api, EncryptedSessionStore(context)), GoogleSignIn())
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent {
                val state by model.state.collectAsState()
                ArtpandaTheme {
                    Box {
                        // An open document replaces the welcome screen with the legal reader, and
                        // its reload lambda reopens that same document.
                        if (state.openDocument != null) {
                            LegalScreen(state, CloseLegalAction(model), { model.openLegal(state.openDocument!!) })
                        } else {
                            WelcomeScreen(state, ShowEmailAction(model), { model.google(activity) }, ToggleConsentAction(model), OpenLegalAction(model), ReloadLegalAction(model))
                            // The sheet sits in the same Box after the welcome screen, so it draws
                            // over it while formVisible holds.
                            if (state.formVisible) EmailAuthSheet(state, CloseFormAction(model), BackAction(model), SelectModeAction(model), EditFieldAction(model), RequestCodeAction(model), SubmitAction(model))
                        }
                    }
                }
            }
        }
        // The consent row and legal links depend on the catalog, so the clicks wait for its load
        // to end.
        runMainUntil { !model.state.value.legalLoading }
        compose.onNodeWithTag("login.email-entry").performClick()
        // Without consent ticked, the email entry produces this prompt ("please tick the agreement
        // first").
        compose.onNodeWithText("请先勾选协议，再继续登录").assertExists()
        compose.onNodeWithTag("login.legal-consent").performClick()
        compose.onNodeWithText("《用户协议》").performClick()
        // Opening the agreement sets openDocument at once, but its text arrives asynchronously, so
        // the version label is checked only once legalContent is set.
        runMainUntil { model.state.value.legalContent != null }
        compose.onNodeWithText(legalVersionLabel(model.state.value.openDocument!!)).assertExists()
        compose.onNodeWithTag("legal.close").performClick()
        // Consent is still ticked after the reader closes, so this click opens the email sheet.
        compose.onNodeWithTag("login.email-entry").performClick()
        compose.onNodeWithTag("login.email").performTextInput(email)
        compose.onNodeWithTag("login.password").performTextInput("secret-123")
        // Signs in with the password used at registration, and the test then waits for the session
        // to be set.
        compose.onNodeWithTag("login.submit").performClick()
        runMainUntil { model.state.value.session != null }
        assertEquals(email, model.state.value.session!!.email)
    }
}
