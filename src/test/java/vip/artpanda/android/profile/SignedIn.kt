package vip.artpanda.android.profile

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import vip.artpanda.android.StandIn
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.EmailChallenge
import vip.artpanda.android.auth.SessionRepository
import vip.artpanda.android.auth.SessionStore
import vip.artpanda.android.runMainUntil

/** Test helper: a new account signed up on the account stand-in, its session kept in memory. */
internal class SignedIn : AutoCloseable {
    val server = StandIn("account-server")

    init {
        StandIn.trust(File(server.await("tls ").split(" ")[2]))
    }

    val api = AuthApi(server.url("/api/v1/"))
    val store = MemorySessionStore()
    val repository = SessionRepository(api, store)
    val login = runBlocking {
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        val receipt = api.requestCode(email, "register")
        val code = server.await("code $email register").substringAfterLast(' ')
        api.register(EmailChallenge(email, "register", receipt), code, "secret-123", api.legalCatalog().map { it.id })
    }.also { store.save(it.session) }
    val session get() = login.session
    val token get() = store.read()!!.tokens.accessToken

    override fun close() = server.close()
}

internal class MemorySessionStore : SessionStore {
    @Volatile private var value: AccountSession? = null
    override fun read() = value
    override fun save(session: AccountSession) { value = session }
    override fun clear(expectedId: String?) { if (expectedId == null || expectedId == value?.id) value = null }
}

/** Runs the main looper, its clock kept in step with the real one, until the condition holds. */
internal fun eventually(seconds: Long = 15, condition: () -> Boolean) = runMainUntil(seconds, inStep = true, done = condition)

/** A solid image file, as the photo picker would hand one over. */
internal fun imageFile(directory: File, format: Bitmap.CompressFormat, name: String): File =
    File(directory, name).apply {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        outputStream().use { bitmap.compress(format, 90, it) }
    }
