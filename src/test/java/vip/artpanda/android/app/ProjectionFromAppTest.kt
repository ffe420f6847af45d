/*
 * Drives the signed-in app through the Compose UI and checks projection results on the projector
 * served at AppLauncher.Phone.projector. The setup puts that projector on the home Wi-Fi, signs in
 * with it saved, launches MainActivity and captures the AccountAppRuntime once. Works are imported
 * straight into runtime.library as generated JPEGs, and the projector's log lines are counted
 * before and after an action. A count that grew, together with a CONFIRMED live status, shows a
 * frame actually reached the projector. Tests cover opening the editor from the projector tab,
 * projecting from the works tab, removing an image, and choosing phone photos or inspiration
 * images in the picker.
 */
package vip.artpanda.android.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.artpanda.android.AppLauncher
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.MainActivity
import vip.artpanda.android.projection.ProjectionLiveStatus
import vip.artpanda.android.projector.PhoneConnectivityShadow
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.runMainUntil
import vip.artpanda.android.stubs.ShadowGoogleApiAvailability
import vip.artpanda.android.ui.localizeAppText
import vip.artpanda.android.works.NormalizedProjectImage
import vip.artpanda.android.works.ProjectCollection
import vip.artpanda.android.works.ProjectItem

/**
 * The projection editor and artwork picker as the signed-in app joins them: MainActivity restores a
 * session of the account stand-in, AppSessionViewModel builds the AccountAppRuntime, and the projector
 * added earlier (stubs/projector, on the phone's home Wi-Fi at 192.168.1.20) is the selected one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ProjectorScannerShadow::class, PhoneConnectivityShadow::class, ShadowGoogleApiAvailability::class])
class ProjectionFromAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ArtpandaApplication>()
    private lateinit var activity: MainActivity
    private lateinit var runtime: AccountAppRuntime

    @Before
    fun signedInWithAProjector() {
        AppLauncher.Phone.install()
        val projector = AppLauncher.Phone.projector
        // The wifi_submit request puts the projector on the home network before sign-in, so the
        // saved projector can be reached over the LAN; readText blocks until the projector has
        // answered.
        URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readText()
        AppLauncher.Phone.signInWithProjector(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The runtime appears only after AppSessionViewModel has restored the session, so it is
        // read only once it is non-null.
        until { activity.appModel.state.value.runtime != null }
        // Captured once: unlike a getter, this keeps pointing at the first runtime even if the app
        // later replaces it.
        runtime = activity.appModel.state.value.runtime!!
    }

    /**
     * Each poll lets Compose settle before checking the condition, so state changes triggered by
     * clicks are visible to done().
     */
    private fun until(done: () -> Boolean) = runMainUntil(60) { compose.waitForIdle(); done() }

    private fun editor() = runtime.state.value.editor

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * Draws a 64×48 bitmap filled with one color and compresses it as JPEG at quality 90; the
     * stream is converted to bytes only after also() has written into it.
     */
    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * The dimensions passed, 64 and 48, match the bitmap from jpeg(); runBlocking waits until the
     * import has finished, so the item already exists when the UI is queried.
     */
    private fun work(color: Int): ProjectItem = runBlocking { runtime.library.importImage(NormalizedProjectImage(jpeg(color), 64, 48)) }

    /** The projector tab's "投图", enabled once the saved projector is reached over the LAN. */
    private val project get() = hasText(localizeAppText(app.resources, "投图")) and hasClickAction() and isEnabled()

    /**
     * Several nodes can carry the enabled "投图" label, so the first match is clicked; the editor
     * exists once runtime.state shows it.
     */
    private fun openFromTheProjectorTab() {
        until { compose.onAllNodes(project).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(project)[0].performClick()
        until { editor() != null }
    }

    /** Frames the stand-in projector has shown, as its log reports them ("frame N, BYTES bytes"). */
    private fun frames() = AppLauncher.Phone.projector.lines.filter { "/playimg" in it && "frame" in it }

    /**
     * Both conditions are needed: a status of CONFIRMED alone could come from an earlier frame, so
     * the frame count must also exceed the count taken before the action, e.g. 3 before and 4 now.
     */
    private fun projected(before: Int) = until { editor()?.state?.value?.live?.status == ProjectionLiveStatus.CONFIRMED && frames().size > before }

    @Test
    fun theProjectorTabOpensTheEditorAWorkChosenInThePickerIsProjectedAndKeptAfterBack() {
        // The work is imported before the editor opens, so it is already in the projects source
        // when the picker lists it.
        val item = work(Color.RED)
        openFromTheProjectorTab()
        // The frame count is taken before choosing, so only frames sent for this work pass
        // projected().
        val before = frames().size
        compose.onNodeWithTag("projection.choose-artwork").performClick()
        until { runtime.state.value.picker != null }
        compose.onNodeWithTag("projection.artwork-source.projects").performClick()
        until { shown("works.item-${item.id}") }
        compose.onNodeWithTag("works.item-${item.id}").performClick()
        // The picker closes itself on selection; waiting for both conditions avoids
        // projecting-state checks while it is still open.
        until { runtime.state.value.picker == null && editor()!!.state.value.hasArtwork }
        projected(before)
        // Back closes the editor, which is expected to persist the selection to the per-account
        // draft file checked next.
        activity.onBackPressedDispatcher.onBackPressed()
        until { editor() == null }
        assertTrue(File(app.noBackupFilesDir, "Accounts/${runtime.owner.account}/ProjectionDraft/projection-selection.json").isFile)
        // Opened again, the editor brings back the kept selection.
        openFromTheProjectorTab()
        // The restored selection must name the same local file as the imported item, not just any
        // artwork.
        until { editor()!!.state.value.selection.localFilename == item.imageFilename && editor()!!.state.value.hasArtwork }
    }

    @Test
    fun aWorkOpenedInTheWorksTabIsProjectedRecordedAndRemoved() {
        val item = work(Color.GREEN)
        // Waiting for an enabled "投图" confirms the projector is reachable before frames are
        // counted and the work is opened.
        until { compose.onAllNodes(project).fetchSemanticsNodes().isNotEmpty() }
        val before = frames().size
        compose.onNodeWithTag("navigation.tab.works").performClick()
        until { shown("works.item-${item.id}") }
        compose.onNodeWithTag("works.item-${item.id}").performClick()
        // Tapping a work in the works tab opens the editor directly and starts projection without
        // the picker.
        until { editor() != null }
        projected(before)
        assertEquals(item.imageFilename, editor()!!.state.value.selection.localFilename)
        // The work must be recorded in the PROJECTED collection; the first page read here holds
        // exactly that one item.
        assertEquals(listOf(item.id), runBlocking { runtime.library.read(ProjectCollection.PROJECTED, "", 0) }.page.items.map { it.id })
        // "移除图片", confirmed: the projector goes back to its connection QR code.
        val qr = AppLauncher.Phone.projector.lines.count { "qr_wifi_join" in it }
        compose.onNodeWithTag("projection.remove").performClick()
        // The dialog ancestor restricts the match to the confirmation button inside the dialog,
        // since onNode needs a single match.
        compose.onNode(hasText(localizeAppText(app.resources, "移除图片")) and hasAnyAncestor(isDialog())).performClick()
        // The status title is compared to the literal text, without localizeAppText.
        until { editor()!!.state.value.statusTitle == "已移除图片" }
        // Removing the image makes the projector show its connection QR code again, which adds
        // exactly one log line.
        assertEquals(qr + 1, AppLauncher.Phone.projector.lines.count { "qr_wifi_join" in it })
    }

    @Test
    fun thePickerAdoptsAPhonePhotoAndAnInspirationImage() {
        openFromTheProjectorTab()
        // A phone photo, handed back by the system photo picker.
        compose.onNodeWithTag("projection.choose-artwork").performClick()
        until { runtime.state.value.picker != null }
        // The photos source may start disabled, so the click waits until it is enabled.
        until { compose.onAllNodes(hasTestTag("projection.artwork-source.photos") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("projection.artwork-source.photos").performClick()
        // A random content URI keeps each run's registered stream distinct.
        val uri = Uri.parse("content://photos/${UUID.randomUUID()}")
        // The content resolver is set up to return the blue JPEG for that URI when the app reads
        // the photo.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg(Color.BLUE)))
        // Clicking the photos source started an activity for result; its intent is answered with
        // RESULT_OK and the URI, just as the system photo picker hands one back.
        val launched = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { runtime.state.value.picker == null && editor()!!.state.value.hasArtwork }
        // Kept so the inspiration choice below can be told apart by a different local filename.
        val photo = editor()!!.state.value.selection.localFilename
        // An inspiration image from the gallery of the account stand-in.
        compose.onNodeWithTag("projection.choose-artwork").performClick()
        compose.onNodeWithTag("projection.artwork-source.projects").performClick()
        compose.onNodeWithTag("works.filter.INSPIRATION").performClick()
        // Gallery item ids are not known in advance, so tiles are matched by the "gallery.item-"
        // tag prefix.
        val tile = SemanticsMatcher("a gallery tile") { node ->
            node.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("gallery.item-") == true
        }
        until { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(tile)[0].performClick()
        until { shown("gallery.detail.use") }
        compose.onNodeWithTag("gallery.detail.use").performClick()
        until { runtime.state.value.picker == null && editor()!!.state.value.selection.localFilename != photo }
        assertTrue(editor()!!.state.value.hasArtwork)
    }
}
