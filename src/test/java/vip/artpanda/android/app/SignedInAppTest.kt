/*
 * Drives MainActivity end to end under Robolectric against an account server started through
 * StandIn, and checks both the activity's and app model's state and the Compose nodes found by tag
 * or localized text. Each test installs AppLauncher.Phone first, and most then go through signIn,
 * which registers an account on the server and fills in the real email form, so every scenario
 * starts from a session the app created itself. Waits use runMainUntil to poll model state, often
 * followed by compose.waitForIdle so the next node lookup sees the updated tree. session is set
 * only by signIn, and later steps of the same test read it.
 */
package vip.artpanda.android.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import vip.artpanda.android.AppLauncher
import vip.artpanda.android.MainActivity
import vip.artpanda.android.R
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.profile.AppLanguage
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.ProjectorHomeProjection
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.MainTab
import vip.artpanda.android.ui.localizeAppText

/** The signed-in app from MainActivity: runtime load, tabs and Back, support and its staff replies, error alert, sign-out, restore, deletion clean-up and restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class SignedInAppTest {
    /**
     * An empty rule attaches to whichever activity is running, which lets each test launch
     * MainActivity itself and relaunch it later in the same test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Reassigned on every launch, so after a relaunch it and runtime refer to the new activity's
     * models.
     */
    private lateinit var activity: MainActivity
    /**
     * lateinit: reading it in a test that never reached a signed-in state throws.
     */
    private lateinit var session: AccountSession
    /**
     * Re-read on every access; the !! throws until the app model has a runtime, which is why tests
     * wait on runtime != null before using it.
     */
    private val runtime get() = activity.appModel.state.value.runtime!!

    /**
     * Runs before every test, so each one starts from what AppLauncher.Phone.install sets up.
     */
    @Before
    fun phone() = AppLauncher.Phone.install()

    /**
     * onActivity runs its block synchronously on the main thread, so activity is assigned by the
     * time launch returns.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> activity = a } }

    /**
     * Literals are the source strings, mapped by localizeAppText through the current activity's
     * resources, so the lookup follows the language the UI is in.
     */
    private fun text(literal: String) = compose.onNodeWithText(localizeAppText(activity.resources, literal))

    /** Registers an account on the stand-in ([server]) and signs in with it through the email form; [before] runs just before submit, given the email. */
    private fun signIn(before: (String) -> Unit = {}, loaded: Boolean = true, server: StandIn = AppLauncher.Phone.account): ActivityScenario<MainActivity> {
        // The account is created on the server before the activity starts, so the form below only
        // signs in; only the email comes from the registration, and the password typed is a fixed
        // literal.
        val email = AppLauncher.Phone.register(server = server).email
        val scenario = launch()
        // Both the launch screen and the legal-document loading must finish before the consent and
        // email-entry nodes are tapped.
        runMainUntil { activity.model.state.value.let { !it.launching && !it.legalLoading } }
        compose.onNodeWithTag("login.legal-consent").performClick()
        compose.onNodeWithTag("login.email-entry").performClick()
        compose.onNodeWithTag("login.email").performTextInput(email)
        compose.onNodeWithTag("login.password").performTextInput("secret-123")
        // before runs with both fields filled but before submit, so a test can change files or
        // server data at exactly that point, as the failed-load and staff-reply tests do.
        before(email)
        compose.onNodeWithTag("login.submit").performClick()
        // With loaded = false the wait ends on the app model's failed flag instead of a runtime,
        // so a test can stop at a failed load.
        runMainUntil(30) { activity.appModel.state.value.let { if (loaded) it.runtime != null else it.failed } }
        compose.waitForIdle()
        // session is assigned only when the model holds one; after a failed sign-in it stays
        // uninitialised.
        activity.model.state.value.session?.let { session = it }
        return scenario
    }

    @Test
    fun aFailedLoadIsRetriedFromTheLoadingScreen() {
        // Accounts under noBackupFilesDir is where the per-account directories live (see the
        // deletion test, which checks Accounts/<accountId>).
        val accounts = File(ApplicationProvider.getApplicationContext<Application>().noBackupFilesDir, "Accounts")
        // Deleting the directory and writing an empty regular file at that path just before submit
        // makes the load fail, so signIn waits for failed rather than a runtime.
        signIn(before = { accounts.deleteRecursively(); accounts.writeText("") }, loaded = false)
        // Removing the file frees the path again, so the retry tapped next can load.
        accounts.delete()
        text("重试").performClick()
        runMainUntil(30) { activity.appModel.state.value.runtime != null }
        compose.waitForIdle()
        // The projector tab's node exists only once the signed-in screens show, which proves the
        // retry loaded.
        compose.onNodeWithTag("navigation.tab.projector").assertExists()
    }

    @Test
    fun tabsSwitchAndBackReturnsToTheProjectorTab() {
        signIn()
        compose.onNodeWithTag("navigation.tab.works").performClick()
        // A click alone doesn't prove the switch, so the test waits for runtime state to say WORKS
        // and then lets the works screen compose before Back is pressed.
        runMainUntil { runtime.state.value.selected == MainTab.WORKS }
        compose.waitForIdle()
        // Per the test name, Back from another tab returns to the projector tab instead of leaving
        // the app.
        activity.onBackPressedDispatcher.onBackPressed()
        runMainUntil { runtime.state.value.selected == MainTab.PROJECTOR }
        compose.onNodeWithTag("navigation.tab.my").performClick()
        runMainUntil { runtime.state.value.selected == MainTab.MY }
        compose.onNodeWithTag("profile.header").assertExists()
    }

    @Test
    fun theSupportButtonOpensTheChat() {
        signIn()
        compose.onNodeWithTag("support.button").performClick()
        compose.onNodeWithTag("support.chat").assertExists()
        // Back closes the chat, and the support button shows again.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithTag("support.button").assertExists()
    }

    @Test
    fun aStaffReplyPostedWhileTheChatIsClosedShowsTheBadgeUntilTheChatShowsIt() {
        // Server content is shown verbatim, so it is later looked up with onNodeWithText directly
        // instead of through localizeAppText.
        val reply = "请先重启投影仪，再重新连接。"
        // Posted inside before, after the account exists but before submit, so the reply is
        // already waiting when the signed-in app first polls.
        signIn(before = { email ->
            val body = buildJsonObject { put("email", email); put("text", reply) }.toString()
            OkHttpClient().newCall(
                Request.Builder().url(AppLauncher.Phone.account.url("/_support/replies")).post(body.toRequestBody("application/json".toMediaType())).build(),
            ).execute().use { assertTrue(it.isSuccessful) }
        })
        // With the chat closed, the app polls the inbox as the signed-in app comes up (then every 10 minutes).
        val support = runtime.support
        // The wait ends as soon as the first poll fills unreadReplies, with the chat still closed.
        runMainUntil { support.state.value.unreadReplies.isNotEmpty() }
        // The unread badge shows while the reply is unread.
        compose.onNodeWithTag("support.unread").assertExists()
        compose.onNodeWithTag("support.button").performClick()
        // The chat loads the history, and its list marks the reply read as it shows it.
        runMainUntil { compose.waitForIdle(); support.state.value.unreadReplies.isEmpty() }
        compose.onNodeWithText(reply).assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithTag("support.button").assertExists()
        // After the chat has shown the reply, the badge stays gone once the chat closes.
        compose.onNodeWithTag("support.unread").assertDoesNotExist()
    }

    @Test
    fun aProjectionThatCannotOpenShowsTheAlertUntilDismissed() {
        signIn()
        // No projector has been chosen on this account.
        runtime.openProjection(ProjectorHomeProjection(session.id, "Y02"))
        runMainUntil { runtime.state.value.error != null }
        // Dismissing the alert must clear error in runtime state, not only hide the dialog.
        text("好").performClick()
        runMainUntil { runtime.state.value.error == null }
    }

    @Test
    fun signOutFromTheMyTabReturnsToWelcomeAndARelaunchRestoresTheSession() {
        // close() ends the first activity without signing out, so the saved session file survives
        // for the relaunch.
        signIn().close()
        // Relaunched, the session comes back from the Keystore file without the form.
        launch()
        // restoring is already true right after launch, before any main-loop turn, so the form
        // never appears.
        assertTrue(activity.model.state.value.restoring)
        runMainUntil(30) { activity.model.state.value.let { !it.launching && !it.restoring } && activity.appModel.state.value.runtime != null }
        compose.waitForIdle()
        // The restored session has the same id as the one signIn captured.
        assertEquals(session.id, activity.model.state.value.session?.id)
        compose.onNodeWithTag("navigation.tab.my").performClick()
        // The sign-out row may sit below the fold on this 891dp-tall screen, hence the scroll
        // before the click.
        text("退出登录").performScrollTo().performClick()
        text("确认退出").performClick()
        runMainUntil { activity.model.state.value.session == null }
        compose.waitForIdle()
        // The email-entry node belongs to the welcome screen, so its presence proves the sign-out
        // returned there.
        compose.onNodeWithTag("login.email-entry").assertExists()
    }

    @Test
    fun theLanguageChosenInTheMyTabTurnsTheUiOverAtOnceAndAfterARelaunch() {
        // Robolectric's system locale is en-US: the welcome screen and the signed-in app ("跟随系统") are English.
        val first = signIn(before = {
            compose.onNodeWithText("Continue with Google", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("User Agreement", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("No account? Sign up", useUnmergedTree = true).assertExists()
        })
        // From here on, the app is in English because of the system locale, so nodes are found by
        // their English labels.
        compose.onNodeWithTag("navigation.tab.my").performClick()
        compose.onNodeWithText("Language").performScrollTo().performClick()
        // The language page is used only after the profile has loaded.
        runMainUntil { runtime.profile.state.value.profile != null }
        compose.onNodeWithText("简体中文").performClick()
        // The choice lands in activity.services.settings.language; waitForIdle in the condition
        // lets the UI recompose in the new language.
        runMainUntil { compose.waitForIdle(); activity.services.settings.language.value == AppLanguage.SIMPLIFIED }
        compose.onNodeWithText("跟随系统").assertExists()
        first.close()
        // The relaunch must read the stored language back, so the tab label is already Chinese
        // without any action.
        launch()
        runMainUntil(30) { activity.model.state.value.let { !it.launching && !it.restoring } && activity.appModel.state.value.runtime != null }
        compose.waitForIdle()
        compose.onNodeWithTag("navigation.tab.my").assertTextEquals("我的").performClick()
        compose.onNodeWithText("编辑资料").performClick()
        compose.onNodeWithText("更换头像").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        // A string resource read through stringResource (the account page's deletion row) follows too.
        compose.onNodeWithText("账户与安全").performScrollTo().performClick()
        // The security data must load before the account page shows its deletion row.
        runMainUntil { compose.waitForIdle(); runtime.profile.state.value.security != null }
        compose.onNodeWithText("注销账户").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("语言").performScrollTo().performClick()
        compose.onNodeWithText("English").performClick()
        // Switching back to English must take effect at once too, checked on the tab label, the
        // edit-profile page and the projector home.
        runMainUntil { compose.waitForIdle(); activity.services.settings.language.value == AppLanguage.ENGLISH }
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithTag("navigation.tab.my").assertTextEquals("Me")
        compose.onNodeWithText("Edit profile").performClick()
        compose.onNodeWithText("Change avatar").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithTag("navigation.tab.projector").assertTextEquals("Projector").performClick()
        compose.onNodeWithTag("projector.home.add").assertTextEquals("Add device")
    }

    @Test
    fun anAcceptedDeletionClearsTheAccountsLocalFiles() {
        signIn()
        // Per-account files live under Accounts/<accountId>, the directory the deletion must
        // remove.
        val files = File(activity.noBackupFilesDir, "Accounts/${session.accountId}")
        // The deletion model is driven directly, not through its screen, and its state is polled
        // after each step.
        val deletion = activity.deletionModel
        runMainUntil { !deletion.state.value.loading }
        deletion.open(session)
        // The second argument is a language tag sent with the password check.
        deletion.verifyPassword("secret-123", "zh-Hans")
        runMainUntil { deletion.state.value.prepared != null && !deletion.state.value.busy }
        assertTrue(files.isDirectory)
        deletion.confirm()
        // Both the session and the app model's owner must clear before the files are checked.
        runMainUntil(30) { activity.model.state.value.session == null && activity.appModel.state.value.owner == null }
        // Removing the files can finish after the sign-out, so there is a separate wait before the
        // assertion.
        runMainUntil { !files.exists() }
        assertFalse(files.exists())
    }

    @Test
    fun aDeletionConfirmedPastItsWindowIsRestartedVerifiedAgainAndCompleted() {
        // An account stand-in whose prepared deletions expire after 5 seconds and complete 1 second after confirmation.
        StandIn("account-server", "--deletion-confirm-window", "5", "--deletion-delay", "1").use { server ->
            System.setProperty("artpanda.api", server.url("/api/v1/"))
            // Registering on the same server keeps the account and the deletion on one server.
            signIn(server = server)
            val deletion = activity.deletionModel
            runMainUntil { !deletion.state.value.loading }
            deletion.open(session)
            deletion.verifyPassword("secret-123", "zh-Hans")
            runMainUntil { deletion.state.value.prepared != null && !deletion.state.value.busy }
            // Confirmed in time, the request reaches the stand-in only once the window has passed.
            val deadline = Instant.parse(deletion.state.value.prepared!!.confirmBefore)
            // While held, the server keeps back the confirm request until the deadline has passed;
            // finally releases the hold even if the wait throws.
            server.hold(true)
            try {
                deletion.confirm()
                runMainUntil(inStep = true) { Instant.now().isAfter(deadline) }
            } finally {
                server.hold(false)
            }
            // The late confirmation comes back with status expired, and the restart button then
            // shows.
            runMainUntil { deletion.state.value.let { it.receipt?.status == "expired" && !it.busy } }
            compose.onNodeWithText(activity.getString(R.string.deletion_restart)).performClick()
            // Restarting clears the prepared record without losing the session, so no session
            // error shows and the password can be verified again.
            runMainUntil { deletion.state.value.let { it.record == null && !it.busy } }
            compose.waitForIdle()
            compose.onNodeWithText(activity.getString(R.string.deletion_error_session)).assertDoesNotExist()
            deletion.verifyPassword("secret-123", "zh-Hans")
            runMainUntil { deletion.state.value.prepared != null && !deletion.state.value.busy }
            deletion.confirm()
            // With a 1-second deletion delay the second confirmation completes, and the app's
            // session is cleared.
            runMainUntil(30, inStep = true) { deletion.state.value.receipt?.status == "completed" }
            assertNull(activity.model.state.value.session)
        }
    }
}
