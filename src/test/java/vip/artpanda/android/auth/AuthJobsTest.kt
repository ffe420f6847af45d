/*
 * Drives AuthViewModel directly, without an activity, against account servers started through
 * StandIn, with AndroidKeyStoreStandIn and GoogleSignInStandIn installed before each test. model()
 * wires a view model the way the app does, and tests wait on its state with runMainUntil and read
 * emailed codes from the server's output through await. server starts on first use with
 * serverArgs, so a test must set serverArgs before anything touches server; every server started
 * is collected and closed in tearDown. Models built in one test share the same encrypted session
 * file, which is how relaunches are tested.
 */
package vip.artpanda.android.auth

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.AndroidKeyStoreStandIn
import vip.artpanda.android.stubs.GoogleSignInStandIn
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability

/**
 * The sign-in jobs through AuthViewModel, SessionRepository, the Keystore-encrypted session file
 * and AuthApi against the account stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class AuthJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val servers = mutableListOf<StandIn>()
    /**
     * Read only when server is first touched; empty means default server options.
     */
    private var serverArgs = emptyArray<String>()
    /**
     * lazy: the first access starts the server with the current serverArgs, as
     * anAccessTokenAboutToExpireIsRefreshedBeforeUse relies on.
     */
    private val server by lazy { start(*serverArgs) }
    private val email = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Every server, including one started on a fixed port, is added to servers so tearDown closes
     * it.
     */
    private fun start(vararg args: String) = StandIn("account-server", *args).also { servers += it }

    /** A model as the app builds one: Google sign-out as its provider sign-out. */
    private fun model(base: String = server.url("/api/v1/")): AuthViewModel {
        val api = AuthApi(base)
        // Each call builds a fresh repository over the same EncryptedSessionStore file, so a
        // second model acts like the app relaunched.
        return AuthViewModel(api, SessionRepository(api, EncryptedSessionStore(context)), GoogleSignIn(), { GoogleSignIn().signOut(context) })
    }

    private val AuthViewModel.now get() = state.value

    /**
     * The consent toggle is used only after the legal catalog has loaded and restore has finished;
     * it flips the state, so it is called once per form.
     */
    private fun AuthViewModel.consented() = apply {
        runMainUntil { !now.legalLoading && !now.restoring }
        toggleConsent()
    }

    private fun AuthViewModel.fill(vararg fields: Pair<AuthField, String>) = fields.forEach { (field, value) -> edit(field, value) }

    /**
     * The code request must yield a challenge before awaiting the server's line; the code is the
     * last space-separated word of the line starting "code <email> register".
     */
    private fun AuthViewModel.register(password: String = "secret-123") {
        showEmail()
        selectMode(EmailMode.REGISTER)
        fill(AuthField.EMAIL to email)
        requestCode()
        runMainUntil { now.challenge != null }
        val code = server.await("code $email register").substringAfterLast(' ')
        fill(AuthField.CODE to code, AuthField.PASSWORD to password, AuthField.CONFIRMATION to password)
        submit()
        runMainUntil { now.session != null && now.busy == null }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        GoogleSignInStandIn.install(context)
        // GoogleSignInStandIn's settings are static and some tests change them, so each test
        // resets them to a successful picker returning this test's email.
        GoogleSignInStandIn.cancel = false
        GoogleSignInStandIn.account = email
    }

    @After
    fun tearDown() = servers.forEach(StandIn::close)

    @Test
    fun launchScreenEndsAfterTheCatalogLoads() {
        val model = model()
        assertTrue(model.now.launching)
        runMainUntil { !model.now.launching }
        assertEquals(setOf("user_agreement", "privacy_policy"), model.now.documents.map { it.documentType }.toSet())
        assertNull(model.now.session)
    }

    @Test
    fun legalCatalogRetryLoadsOnceTheServiceAnswers() {
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there when
        // the model first loads the catalog.
        val port = ServerSocket(0).use { it.localPort }
        val model = model("http://127.0.0.1:$port/api/v1/")
        runMainUntil { !model.now.legalLoading }
        assertNotNull(model.now.legalError)
        // A server started later on that same port is what the retry reaches.
        start("--port", "$port")
        model.reloadLegal()
        runMainUntil { !model.now.legalLoading }
        assertNull(model.now.legalError)
        assertEquals(2, model.now.documents.size)
    }

    @Test
    fun registerWithEmailedCodeThenSignInWithPassword() {
        val model = model().consented()
        model.register()
        assertEquals(email, model.now.session!!.email)
        assertEquals(model.now.session!!.accountId, model.now.profile!!.publicId)
        assertFalse(model.now.formVisible)
        model.signOut()
        runMainUntil { model.now.session == null && model.now.busy == null }
        model.toggleConsent()
        model.showEmail()
        model.fill(AuthField.EMAIL to email, AuthField.PASSWORD to "wrong-pass")
        model.submit()
        runMainUntil { model.now.busy == null && model.now.error != null }
        model.fill(AuthField.PASSWORD to "secret-123")
        model.submit()
        runMainUntil { model.now.session != null }
        assertEquals("email", model.now.security!!.providers.single())
    }

    @Test
    fun passwordResetTakesTwoStepsAndTheNewPasswordSignsIn() {
        val model = model().consented()
        model.register()
        model.signOut()
        runMainUntil { model.now.session == null && model.now.busy == null }
        model.toggleConsent()
        model.showEmail()
        model.selectMode(EmailMode.RESET)
        model.fill(AuthField.EMAIL to email)
        model.requestCode()
        runMainUntil { model.now.challenge != null }
        val code = server.await("code $email reset_password").substringAfterLast(' ')
        model.fill(AuthField.CODE to code)
        model.submit()
        runMainUntil { model.now.resetGrant != null }
        model.fill(AuthField.PASSWORD to "new-secret-456", AuthField.CONFIRMATION to "new-secret-456")
        model.submit()
        runMainUntil { model.now.mode == EmailMode.SIGN_IN && model.now.busy == null }
        // After a reset the form returns to sign-in mode with a status message, and only the new
        // password is then tried.
        assertEquals("密码已修改，请使用新密码登录。", model.now.status)
        model.fill(AuthField.EMAIL to email, AuthField.PASSWORD to "new-secret-456")
        model.submit()
        runMainUntil { model.now.session != null }
    }

    @Test
    fun aRefusedCodeRequestHoldsTheButtonForTheServersRetryAfter() {
        val model = model().consented()
        model.showEmail()
        model.selectMode(EmailMode.REGISTER)
        model.fill(AuthField.EMAIL to email)
        model.requestCode()
        runMainUntil { model.now.challenge != null }
        // Switching modes forgets the local wait; the server still refuses a second code.
        model.selectMode(EmailMode.REGISTER)
        model.fill(AuthField.EMAIL to email)
        model.requestCode()
        runMainUntil { model.now.busy == null }
        assertNotNull(model.now.error)
        // resendAfter more than 20 seconds ahead comes from the server's refusal, not from a local
        // wait.
        assertTrue(model.now.resendAfter!!.isAfter(java.time.Instant.now().plusSeconds(20)))
    }

    @Test
    fun invalidFieldsAreReportedWithoutARequest() {
        val model = model().consented()
        model.showEmail()
        model.fill(AuthField.EMAIL to "not-an-email")
        model.submit()
        // Field checks happen before any request, so busy stays null.
        assertEquals(ValidationFailure(AuthField.EMAIL, "请输入有效的邮箱地址"), model.now.validation)
        model.selectMode(EmailMode.REGISTER)
        model.fill(AuthField.EMAIL to email)
        model.submit()
        // In register mode a valid email still fails validation on the missing code.
        assertEquals(AuthField.CODE, model.now.validation!!.field)
        assertNull(model.now.busy)
    }

    @Test
    fun googleSignInCreatesTheAccountAndAClosedPickerSaysSo() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val model = model().consented()
        GoogleSignInStandIn.cancel = true
        model.google(activity)
        runMainUntil { model.now.busy == null }
        // A cancelled picker yields the GOOGLE_CANCELLED message, not a session.
        assertEquals(AuthFeedbackMessages.GOOGLE_CANCELLED, model.now.error)
        GoogleSignInStandIn.cancel = false
        model.google(activity)
        runMainUntil { model.now.session != null }
        assertEquals("google" to email, model.now.session!!.provider to model.now.session!!.email)
        assertEquals(listOf("google"), model.now.security!!.providers)
        model.signOut()
        runMainUntil { model.now.session == null && model.now.busy == null }
        model.toggleConsent()
        // With no account offered, Google sign-in ends with an error message.
        GoogleSignInStandIn.account = null
        model.google(activity)
        runMainUntil { model.now.busy == null }
        assertEquals("未找到可用的 Google 登录凭证，请重试或使用邮箱登录。", model.now.error)
    }

    @Test
    fun signOutForgetsTheSessionHereAndOnTheServer() {
        val model = model().consented()
        model.register()
        val token = model.now.session!!.tokens.accessToken
        // cleared is a counter; snapshotting it lets the wait below check that the Google sign-out
        // ran.
        val cleared = GoogleSignInStandIn.cleared
        model.signOut()
        runMainUntil { model.now.session == null && model.now.busy == null }
        assertNull(EncryptedSessionStore(context).read())
        runMainUntil { GoogleSignInStandIn.cleared > cleared }
        // The logout call follows the local sign-out; then the old token is refused.
        fun me() = runCatching { runBlocking { AuthApi(server.url("/api/v1/")).me(token) } }.exceptionOrNull()
        runMainUntil { me() != null }
        // After logout the old token is refused with status 401.
        assertEquals(401, (me() as AuthFailure).status)
    }

    @Test
    fun aSessionCheckOnAnUnreadableStoreReportsIt() {
        val model = model().consented()
        model.register()
        val session = model.now.session!!
        // A single byte replaces the encrypted session file, making it unreadable.
        File(context.noBackupFilesDir, "account-session.v1").writeBytes(byteArrayOf(1))
        model.checkSession(session.id)
        runMainUntil { model.now.error != null }
        assertEquals(SecureStorageFailure().message, model.now.error)
        // The failed check reports SecureStorageFailure's message but keeps the in-memory session.
        assertEquals(session, model.now.session)
    }

    @Test
    fun restartRestoresTheSessionFromTheKeystoreFile() {
        val first = model().consented()
        first.register()
        val session = first.now.session!!
        // A second model over the same store restores the session saved by the first.
        val restarted = model()
        assertTrue(restarted.now.restoring)
        runMainUntil { !restarted.now.restoring }
        assertEquals(session, restarted.now.session)
        assertEquals(session.accountId, restarted.now.profile!!.publicId)
    }

    @Test
    fun anAccessTokenAboutToExpireIsRefreshedBeforeUse() {
        // The access token is short-lived, so restore must refresh it before use.
        serverArgs = arrayOf("--access-ttl", "10")
        val first = model().consented()
        first.register()
        val session = first.now.session!!
        val restarted = model()
        runMainUntil { !restarted.now.restoring }
        val restored = restarted.now.session!!
        assertEquals(session.id, restored.id)
        // Both the access and refresh tokens are replaced, and the refreshed session is written
        // back to the store.
        assertTrue(restored.tokens.accessToken != session.tokens.accessToken && restored.tokens.refreshToken != session.tokens.refreshToken)
        assertEquals(restored, EncryptedSessionStore(context).read())
    }
}
