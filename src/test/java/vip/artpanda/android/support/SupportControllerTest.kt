/*
 * Exercises SupportController with SessionSupportService against a signed-in account backend
 * (SignedIn). Drafts, the inbox and the image cache are stored in a per-owner ProjectStorageScope
 * under noBackupFilesDir. One controller is built per test in a field initializer on MainScope.
 * Tests usually open it with `present`, act on it, and poll `state` with `eventually` until the
 * asynchronous work settles. Some tests first prepare the server through `account.api` (logging
 * out, 20 images, 45 messages), and one builds a second controller over the same storage to stand
 * for a restart.
 */
package vip.artpanda.android.support

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.profile.SignedIn
import vip.artpanda.android.profile.eventually
import vip.artpanda.android.profile.imageFile
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope

/** The support chat's jobs through SupportController, SessionSupportService and SessionRepository against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val account = SignedIn()
    private val owner = ProjectOwner(account.session.id, account.session.accountId)
    private val storage = ProjectStorageScope.capture(File(context.noBackupFilesDir, "Accounts"), owner) { owner }
    private val scope = MainScope()
    private val files = SupportImageFiles(context.contentResolver)
    /**
     * The controller's expiry callback increments this count, and the signed-out test expects
     * exactly one call.
     */
    private var expired = 0
    /**
     * Kotlin runs property initializers in declaration order. This line must therefore stay below
     * `scope`, `storage`, `account` and `expired`, which `controller()` reads.
     */
    private val controller = controller()
    /**
     * Every call builds a new controller over the same storage. That is how a restart is
     * reproduced with the stored draft still in place.
     */
    private fun controller() = SupportController(
        scope, owner, { owner }, SessionSupportService(account.repository, account.session),
        SupportDraftStorage(storage), SupportInboxStorage(storage), { expired++ }, imageCache = SupportImageCache(storage),
    )
    private val state get() = controller.state.value

    @After
    fun close() {
        // Teardown order is controller first, then its scope, then the account backend it talks
        // to.
        controller.close()
        scope.cancel()
        account.close()
    }

    private fun open() {
        controller.present(true, true)
        // `open` returns only once the history has loaded and loading has stopped, so the tests
        // that follow start from a settled state.
        eventually { state.historyLoaded && !state.loading }
    }

    @Test
    fun textMessageIsDeliveredAndItsDraftForgotten() {
        open()
        // The draft has surrounding spaces, and the delivered text is asserted without them.
        controller.changeDraft("  投影仪连不上  ")
        controller.send()
        eventually { !state.sending && state.messages.isNotEmpty() }
        assertEquals(listOf("投影仪连不上"), state.messages.map { it.text })
        assertEquals("", state.draft)
        // After delivery, the draft store reads back null rather than an empty draft.
        assertNull(runBlocking { SupportDraftStorage(storage).read() })
    }

    @Test
    fun undeliveredTextStaysStoredForTheNextStart() {
        open()
        // With the server closed, `send` fails with SupportError.NETWORK, and the draft stays in
        // storage.
        account.server.close()
        controller.changeDraft("稍后再发")
        controller.send()
        eventually { !state.sending }
        assertEquals(SupportError.NETWORK, state.sendError)
        // The second controller is never presented. It only has to become ready, and then its
        // draft is the one stored by the first controller.
        val restarted = controller()
        eventually { restarted.state.value.ready }
        assertEquals("稍后再发", restarted.state.value.draft)
    }

    @Test
    fun signedOutElsewhereEndsTheChatWithAnAccountError() {
        // The token is invalidated on the server before the chat opens, so loading fails with
        // ACCOUNT and the expiry callback runs once.
        runBlocking { account.api.logout(account.token) }
        controller.present(true, true)
        eventually { state.loadError != null }
        assertEquals(SupportError.ACCOUNT, state.loadError)
        assertEquals(1, expired)
    }

    @Test
    fun dailyImageLimitBlocksImagesButNotText() {
        val file = imageFile(context.cacheDir, Bitmap.CompressFormat.PNG, "limit.png")
        runBlocking {
            // Twenty images are submitted before the chat opens. After that, an image send leaves
            // `imageLimitReached` set and turns off both sending and picking images.
            repeat(20) {
                account.api.submitSupportImage(account.token, SupportImageSubmission(UUID.randomUUID().toString(), "image/png", file.readBytes()))
            }
        }
        open()
        controller.attachImage { files.select(Uri.fromFile(file)) }
        eventually { state.attachment != null }
        controller.send()
        eventually { !state.sending }
        assertTrue(state.imageLimitReached && !state.canSend && !state.canPickImage)
        // Once the image is discarded and text is entered, `canSend` is true again, so the limit
        // only affects images.
        controller.discardImage()
        controller.changeDraft("只发文字")
        assertTrue(state.canSend)
    }

    @Test
    fun olderHistoryLoadsPageByPage() {
        // With 45 messages on the server, the first page shows 40. `loadMore` adds the remaining
        // 5, the oldest ("第 0 条") comes first, and `hasMore` ends false.
        runBlocking { repeat(45) { account.api.submitSupportMessage(account.token, SupportProtocol.submission("第 $it 条")) } }
        open()
        assertEquals(40, state.messages.size)
        controller.loadMore()
        eventually { !state.loadingMore && state.messages.size == 45 }
        assertEquals("第 0 条", state.messages.first().text)
        assertTrue(!state.hasMore)
    }

    @Test
    fun localQuestionIsAnsweredByTopic() {
        // `help` needs neither `open` nor the server, and it adds exactly one timeline entry.
        controller.help("投影仪怎么连接 Wi-Fi？", SupportTopic.WIFI)
        val entry = state.timeline.single()
        assertEquals("投影仪怎么连接 Wi-Fi？" to SupportTopic.WIFI, entry.question to entry.topic)
    }

    @Test
    fun pickedImageIsSentAndShownFromItsSignedUrl() {
        open()
        val picked = Uri.fromFile(imageFile(context.cacheDir, Bitmap.CompressFormat.PNG, "support.png"))
        controller.attachImage { files.select(picked) }
        eventually { state.attachment != null && !state.preparingImage }
        controller.send()
        eventually { !state.sending && state.attachment == null && state.messages.isNotEmpty() }
        val message = state.messages.single()
        assertEquals(SupportMessageType.IMAGE, message.type)
        // `loadImage` suspends, so it runs in `scope.async` on the main thread while `eventually`
        // waits for it. The test then expects a 64 by 48 bitmap.
        val shown = scope.async { controller.loadImage(message) { files.display(it, message.image!!) } }
        eventually { shown.isCompleted }
        assertEquals(64 to 48, runBlocking { shown.await() }.let { it.width to it.height })
    }

    @Test
    fun staffRepliesStayUnreadUntilReadAcrossRestarts() {
        val reply = SupportMessage(
            "6f1c2b1e-3d4a-4f5e-8a9b-0c1d2e3f4a5b", "staff", "请重启投影仪", "2026-01-01T00:00:00Z",
        )
        var unread = emptySet<String>()
        // The callback receives the whole set of unread keys each time the set changes.
        val inbox = SupportInbox(SupportInboxStorage(storage), { true }) { unread = it }
        runBlocking { inbox.observe(listOf(reply), 0) }
        assertEquals(setOf(reply.key), unread)
        runBlocking { inbox.markRead(reply) }
        assertEquals(emptySet<String>(), unread)
        // `unread` is preset to a stale value so that `restore` has to overwrite it. The empty set
        // afterwards shows that the read mark was stored.
        unread = setOf("stale")
        runBlocking { SupportInbox(SupportInboxStorage(storage), { true }) { unread = it }.restore() }
        assertEquals(emptySet<String>(), unread)
    }

    @Test
    fun buttonPositionIsStoredAsRatiosOfTheScreen() {
        val phone = SupportBounds.forSize(400f, 800f)
        // The point (170, 370) on a 400 by 800 screen is stored as (0.5, 0.5). On 800 by 1400 it
        // resolves to (370, 670). Both points sit 30 short of the screen's centre on each axis, so
        // the ratio scales only the free span and the fixed offset is kept.
        val stored = phone.normalize(SupportPoint(170f, 370f))
        assertEquals(SupportPoint(.5f, .5f), stored)
        // Turned to a larger screen, the button keeps its place relative to the edges.
        assertEquals(SupportPoint(370f, 670f), SupportBounds.forSize(800f, 1400f).resolve(stored.x, stored.y))
    }
}
