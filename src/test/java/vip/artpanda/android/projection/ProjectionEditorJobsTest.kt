package vip.artpanda.android.projection

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope

/**
 * The editor's local jobs through the controller, draft store, selection storage and prepared
 * artwork as the account runtime builds them (app/BeginProjectionBlock). The editor here has no
 * projector target, so live sync stays paused and the sender is never reached.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectionEditorJobsTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest has no plain ComponentActivity for the screen to be shown in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
    private val owner = ProjectOwner("session", UUID.randomUUID().toString())
    private val root = File(ApplicationProvider.getApplicationContext<android.app.Application>().noBackupFilesDir, "Accounts")
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val works = ProjectStorageScope.capture(root, owner) { owner }
    private val prepared = ProjectionPreparedArtwork(scope, works, GeneratedArtworkCache(scope, GeneratedArtworkStorage.capture(works)))
    private val unreachable = object : ProjectionFrameSender<ProjectionRenderRequest> {
        override suspend fun send(submission: ProjectionFrameSubmission<ProjectionRenderRequest>) = error("no target")
    }

    @After
    fun stop() {
        scope.cancel()
        main.close()
    }

    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T = runBlocking { withContext(main, block) }

    private fun open(): ProjectionEditorController = onMain {
        ProjectionEditorController.open(
            scope,
            ProjectionDraftStore.open(scope, ProjectionDraftStorage.capture(root, owner, { owner }), { owner }),
            ProjectionSelectionStorage.capture(root, owner, { owner }),
            works,
            prepared,
            ProjectionLiveSyncController(scope, owner, { owner }, unreachable),
            { owner },
            showConnectionPage = { },
        ).also { it.setActive(true) }
    }

    private fun image(color: Int): String {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val name = "${UUID.randomUUID().toString().uppercase()}.jpg"
        works.atomicWrite(File(works.directory, name), ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray())
        return name
    }

    private fun until(what: String, editor: ProjectionEditorController, check: (ProjectionEditorState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check(onMain { editor.state.value })) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun ready(editor: ProjectionEditorController) = until("the prepared artwork", editor) { it.preparedImage != null }

    @Test
    fun chosenArtworkAndDraftAreKeptForTheNextEditor() {
        val editor = open()
        onMain { editor.select(ProjectItem(title = "个人作品 1", type = "导入图片", imageFilename = image(Color.RED))) }
        ready(editor)
        onMain { editor.selectTool(ProjectionEditorTool.ROTATION) }
        // Back deactivates and flushes before leaving.
        onMain { editor.setActive(false) }
        assertTrue(onMain { editor.flush() })
        onMain { editor.close() }
        assertTrue(File(root, "${owner.account}/ProjectionDraft/projection-selection.json").isFile)
        val again = open()
        ready(again)
        assertEquals(90.0, onMain { again.state.value.draft.values.rotation }, 0.0)
        assertTrue(onMain { again.state.value.hasArtwork })
    }

    @Test
    fun gesturesToolsAndEffectsEditTheDraftInUndoableSteps() {
        val editor = open()
        onMain { editor.select(work()) }
        ready(editor)
        val gestures = ProjectionEditorGestures(
            values = { editor.state.value.draft.values },
            apply = editor::apply,
            begin = editor::beginEditing,
            end = editor::endEditing,
            scalingEnabled = { editor.state.value.proportionalScaling },
        )
        onMain {
            // A drag and a pinch are one step each, however many moves they make.
            gestures.pan(40.0, 0.0, 400.0, 300.0)
            gestures.pan(80.0, 30.0, 400.0, 300.0)
            gestures.endPan()
            gestures.pinch(1.5)
            gestures.endPinch()
            editor.selectTool(ProjectionEditorTool.ROTATION)
            editor.apply(ProjectionDraftAdjustment.ToggleMirror)
            editor.apply(ProjectionDraftAdjustment.SetVerticallyMirrored(true))
            editor.apply(ProjectionDraftAdjustment.SetEffect(editor.state.value.draft.values.effect.toggling(ProjectionArtworkEffect.LINE_ART)))
        }
        val draft = onMain { editor.state.value.draft }
        assertEquals(1.5, draft.values.size, 1e-9)
        assertEquals(90.0, draft.values.rotation, 0.0)
        assertTrue(draft.values.isMirrored && draft.values.isVerticallyMirrored)
        assertEquals(ProjectionArtworkEffect.LINE_ART, draft.values.effect)
        assertEquals(6, draft.undoCount)
        onMain { editor.draft.undo() }
        assertEquals(ProjectionArtworkEffect.ORIGINAL, onMain { editor.state.value.draft.values.effect })
        assertEquals(1, onMain { editor.state.value.draft.redoCount })
        // "原图" resets every value but the transport.
        onMain { editor.apply(ProjectionDraftAdjustment.Reset) }
        assertEquals(0.0, onMain { editor.state.value.draft.values.rotation }, 0.0)
    }

    @Test
    fun cornerCorrectionMovesTheChosenCornerAndTurnsOffProportionalScaling() {
        val editor = open()
        onMain { editor.select(work()) }
        ready(editor)
        onMain {
            editor.selectTool(ProjectionEditorTool.CORNERS)
            editor.selectCorner(2)
        }
        assertFalse(onMain { editor.state.value.proportionalScaling })
        val before = onMain { editor.state.value.draft.values.webGeometry!!.frame }
        onMain { editor.nudgeCorner(-4.0, -3.0) }
        val after = onMain { editor.state.value.draft.values.webGeometry!!.frame }
        assertTrue(after[2].x < before[2].x && after[2].y < before[2].y)
        // Two corners dragged at once each keep their move.
        val gestures = ProjectionEditorGestures({ editor.state.value.draft.values }, editor::apply, editor::beginEditing, editor::endEditing)
        fun corner(index: Int) = editor.state.value.draft.values.let { it.webGeometry!!.imagePoints(it.webImageTransform)[index] }
        val (first, third) = onMain { corner(0) to corner(2) }
        onMain {
            gestures.corner(0, 0.0, 0.0, 640.0, 480.0)
            gestures.corner(2, 0.0, 0.0, 640.0, 480.0)
            gestures.corner(0, 20.0, 15.0, 640.0, 480.0)
            gestures.corner(2, -20.0, -15.0, 640.0, 480.0)
            gestures.finish()
        }
        assertEquals(first.y + 15, onMain { corner(0).y }, 1e-6)
        assertEquals(third.y - 15, onMain { corner(2).y }, 1e-6)
    }

    @Test
    fun layersOfAGeneratedWorkAreChosenAndHidden() {
        val editor = open()
        val colour = image(Color.RED)
        val lineArt = image(Color.BLACK)
        onMain {
            editor.select(ProjectItem(title = "AI", type = "AI", generatedByAI = true, colorImageFilename = colour, lineArtImageFilename = lineArt))
        }
        ready(editor)
        val layers = onMain { editor.state.value.resolved!!.layers }
        assertEquals(2, layers.size)
        val line = layers.first { it.kind == ProjectionLayerKind.LINE_ART }
        onMain { editor.selectLayer(line) }
        assertEquals(ProjectionLayerKind.LINE_ART, onMain { editor.state.value.selection.selectedKind })
        onMain { editor.toggleLayer(line) }
        assertEquals(listOf(colour), onMain { editor.state.value.source.layers.map { it.localFilename } })
        // The last visible layer stays.
        onMain { editor.toggleLayer(layers.first { it.kind == ProjectionLayerKind.COLOR }) }
        assertTrue(onMain { editor.state.value.hasArtwork })
    }

    private fun work() = ProjectItem(title = "个人作品 2", type = "导入图片", imageFilename = image(Color.BLUE))

    @Test
    fun editorScreenDrivesTheControllerAndLeavesAfterFlushing() {
        val editor = open()
        var chosen = 0
        var left = 0
        compose.setContent { ProjectionEditorFeature(editor, onBack = { left++ }, onChoose = { chosen++ }) }
        compose.onNodeWithTag("projection.empty-artwork").performClick()
        compose.onNodeWithTag("projection.choose-artwork").performClick()
        assertEquals(2, chosen)
        onMain { editor.select(work()) }
        ready(editor)
        compose.waitForIdle()
        compose.onNodeWithTag("projection.tool.rotation").performClick()
        compose.onNodeWithTag("projection.effect.blackWhite").performScrollTo().performClick()
        compose.waitUntil(5_000) { onMain { editor.state.value.draft.values.effect } == ProjectionArtworkEffect.BLACK_WHITE }
        assertEquals(90.0, onMain { editor.state.value.draft.values.rotation }, 0.0)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { left == 1 }
        assertTrue(File(root, "${owner.account}/ProjectionDraft/projection-draft.json").isFile)
    }
}
