package vip.artpanda.android

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.EmailChallenge
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.projector.SelectedProjectorSnapshot
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.stubs.AndroidKeyStoreStandIn
import vip.artpanda.android.stubs.GoogleSignInStandIn
import vip.artpanda.android.stubs.MediaStoreStandIn
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability

/**
 * The start: the account, projector and firmware stand-ins run and the app is pointed at them
 * (artpanda.api, artpanda.projector, artpanda.firmware); Robolectric launches MainActivity, turns
 * its looper until the launch screen has given way, and saves what shows to
 * target/screenshots/launch.png. Not picked up by Surefire (name does not end in Test);
 * run with: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class AppLauncher {
    @Before
    fun phone() = Phone.install()

    @Test
    fun launch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var launching = true
            runMainUntil { scenario.onActivity { launching = it.model.state.value.launching }; !launching }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                var result = -1
                PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
                val out = File("target/screenshots/launch.png").apply { parentFile.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("MainActivity started; ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
            }
        }
    }

    /** The stand-ins, started once per JVM, and the phone's side installed into each test's app. */
    object Phone {
        val account = StandIn("account-server").also { StandIn.trust(File(it.await("tls ").split(" ")[2])) }
        val projector = StandIn("projector")
        val firmware = StandIn("firmware-server").also { StandIn.trust(File(it.await("cert ").split(" ")[1])) }

        /** A new account registered on the account stand-in ([server]) with an emailed code; its password is "secret-123". */
        fun register(email: String = "u${UUID.randomUUID().toString().take(8)}@example.com", server: StandIn = account): AccountSession {
            val api = AuthApi(server.url("/api/v1/"))
            return runBlocking {
                val receipt = api.requestCode(email, "register")
                val code = server.await("code $email register").substringAfterLast(' ')
                api.register(EmailChallenge(email, "register", receipt), code, "secret-123", api.legalCatalog().map { it.id }).session
            }
        }

        /** A new account signed in on this phone, its projector YM-D4E5F6 saved on the home Wi-Fi at 192.168.1.20 and selected. */
        fun signInWithProjector(app: ArtpandaApplication): AccountSession {
            val session = register()
            EncryptedSessionStore(app).save(session)
            app.wifiDevices.activate(session.id, session.accountId)
            app.wifiDevices.save(session.id, WifiDeviceRecord(ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6"), "YM-D4E5F6", "192.168.1.20", "Artpanda-Home"))
            app.selectedProjector.activate(session.id, session.accountId)
            app.selectedProjector.save(session.id, SelectedProjectorSnapshot("YM-D4E5F6", "Artpanda-Home", "192.168.1.20", "A1B2C3D4E5F6", verifiedAtMillis = 1L))
            return session
        }

        /** Points the app at these stand-ins (again: a Phone of another test sandbox may have pointed it elsewhere). */
        fun install() {
            System.setProperty("artpanda.api", account.url("/api/v1/"))
            System.setProperty("artpanda.projector", "127.0.0.1:${projector.port}")
            System.setProperty("artpanda.firmware", "https://127.0.0.1:${firmware.port}/firmware/y02/stable/")
            val app = ApplicationProvider.getApplicationContext<Application>()
            AndroidKeyStoreStandIn.install()
            GoogleSignInStandIn.install(app)
            ProjectorBleStandIn(app, projector.port).install()
            MediaStoreStandIn.install()
            // The phone is on its home Wi-Fi, where the stand-in projector answers at 192.168.1.20.
            PhoneNetworkStandIn(app, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
