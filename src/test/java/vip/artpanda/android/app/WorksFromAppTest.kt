/*
 * Runs the works tab of MainActivity with native graphics, so Bitmap really encodes JPEG bytes,
 * for an account that AppLauncher.Phone signs in with a projector. The @Before launches the
 * activity, keeps its AccountAppRuntime, waits for the works tab node and opens it. The tests then
 * put data in through the runtime (library imports) or tap the UI, and check the outcome in
 * Compose nodes, in the rows MediaStoreStandIn recorded, or in the runtime's own state.
 */
package vip.artpanda.android.app

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.artpanda.android.AppLauncher
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.MainActivity
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.MediaStoreStandIn
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText
import vip.artpanda.android.works.NormalizedProjectImage

/** The works tab of the signed-in app from MainActivity: saving works to the phone's gallery, the inspiration gallery's next page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class WorksFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private lateinit var runtime: AccountAppRuntime

    @Before
    fun signedInOnTheWorksTab() {
        AppLauncher.Phone.install()
        AppLauncher.Phone.signInWithProjector(app)
        // Local, since the activity is needed only to reach the runtime.
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        until { activity.appModel.state.value.runtime != null }
        runtime = activity.appModel.state.value.runtime!!
        // The tab node can appear later than the runtime, so a second wait on the semantics tree
        // guards the click.
        until { compose.onAllNodesWithTag("navigation.tab.works").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("navigation.tab.works").performClick()
    }

    /**
     * Each poll first lets Compose settle, so conditions that read nodes see the current frame.
     */
    private fun until(done: () -> Boolean) = runMainUntil(60) { compose.waitForIdle(); done() }

    /**
     * Checks for any node with the localized text without failing when none exists, so it can
     * serve as a wait condition.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(localizeAppText(app.resources, text))).fetchSemanticsNodes().isNotEmpty()

    private fun text(literal: String) = compose.onNode(hasText(localizeAppText(app.resources, literal)))

    @Test
    fun longPressedWorksAreSavedToTheGallery() {
        // Two solid-colour 64x48 bitmaps (red, blue), JPEG quality 90, give two works with
        // different bytes; importImage suspends, hence runBlocking.
        val works = listOf(Color.RED, Color.BLUE).map { color ->
            val jpeg = ByteArrayOutputStream().also {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            runBlocking { runtime.library.importImage(NormalizedProjectImage(jpeg, 64, 48)) }
        }
        // Works are saved one at a time; the confirmation dialog is dismissed before the next long
        // press.
        works.forEach { work ->
            until { compose.onAllNodesWithTag("works.item-${work.id}").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("works.item-${work.id}").performTouchInput { longClick() }
            text("下载到相册").performClick()
            until { shown("已保存到相册") }
            text("好").performClick()
        }
        val media = MediaStoreStandIn.installed()
        // One gallery row per saved work; zip pairs rows with works in order, so rows must be in
        // save order.
        assertEquals(works.size, media.rows.size)
        media.rows.zip(works).forEach { (row, work) ->
            assertEquals("作品.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            // IS_PENDING 0 shows the entry was published, not left pending.
            assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
            // The gallery file is compared with the library's stored copy of the work, not with
            // the jpeg bytes passed in.
            val stored = File(runtime.library.storage.directory, work.imageFilename!!).readBytes()
            assertArrayEquals(stored, media.file(row.getAsLong(MediaStore.MediaColumns._ID)).readBytes())
        }
    }

    @Test
    fun loadMoreAtTheInspirationGallerysEndLoadsTheNextPage() {
        compose.onNodeWithTag("works.filter.INSPIRATION").performClick()
        val gallery = runtime.gallery.gallery.state
        until { gallery.value.page == 1 && !gallery.value.loading }
        // The first page holds 20 items; the second page brings the total to 24, so it adds 4.
        assertEquals(20, gallery.value.items.size)
        // Scrolled to the end as a finger would, the button is tapped where it shows.
        compose.onNodeWithTag("gallery.grid").performScrollToNode(hasTestTag("gallery.load-more")).performTouchInput { swipeUp() }
        compose.onNodeWithTag("gallery.load-more").performClick()
        until { gallery.value.page == 2 && !gallery.value.loadingMore }
        assertEquals(24, gallery.value.items.size)
    }
}
