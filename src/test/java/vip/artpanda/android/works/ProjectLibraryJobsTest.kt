/*
 * Tests the works tab and the recently-deleted list against a real LocalProjectLibrary in the
 * test's no-backup files dir, building ProjectLibraryViewModel with the same photo, export and
 * permission pieces the account runtime uses. Each test seeds or imports projects, activates one
 * of the model's two list controllers (works or deleted), calls its actions, and polls that
 * controller's state until background work settles. Destructive actions go through prompts: a
 * request raises a prompt, and confirming it by id performs the action.
 */
package vip.artpanda.android.works

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The works-tab jobs, through ProjectLibraryViewModel built as the account runtime builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectLibraryJobsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The random second part gives each test run its own owner.
     */
    private val owner = ProjectOwner("session", UUID.randomUUID().toString())
    private lateinit var library: LocalProjectLibrary
    private lateinit var model: ProjectLibraryViewModel

    @Before
    fun open() {
        val storage = ProjectStorageScope.capture(File(context.noBackupFilesDir, "Accounts"), owner) { owner }
        val permission = PhotoWritePermission.system(context) { owner }
        library = LocalProjectLibrary(storage)
        model = ProjectLibraryViewModel(
            library,
            { owner },
            ProjectImages(context.contentResolver, File(context.cacheDir, "selected-photos")),
            LocalPhotoLibrarySaver(
                SystemPhotoLibraryWriter(AndroidPhotoMediaStore(context.contentResolver), permission::await),
                File(context.cacheDir, "photo-export"),
            ),
            permission,
        )
    }

    @After
    fun close() = model.stopPresentation()

    /**
     * Polls for up to 20 seconds, failing with an IllegalStateException that names what it waited
     * for. Each pass advances the main looper by 50 ms and sleeps 5 ms of real time, so both
     * main-thread posts and background threads can progress.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * Each seeded image gets different bytes: 0xFF, the low byte of its index, then the next byte.
     * For example, index 300 gives FF 2C 01. This keeps the seeds from counting as the same image,
     * since importing an identical photo returns the existing project.
     */
    private fun seed(count: Int): List<ProjectItem> = runBlocking {
        (1..count).map { model.library.importImage(NormalizedProjectImage(byteArrayOf(0xFF.toByte(), it.toByte(), (it shr 8).toByte()), 1, 1)) }
    }

    private fun works() = model.works.state.value
    private fun deleted() = model.deleted.state.value

    private fun photo(color: Int): Uri {
        // The same colour gives the same PNG bytes, which is what makes a second RED import match
        // the first.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://photos/${UUID.randomUUID()}")
        // Robolectric's resolver answers this content URI with the bytes, as a photo picker's URI
        // would.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    private fun importPhoto(uri: Uri): ProjectItem {
        val request = model.works.beginPhotoSelection()!!
        model.works.selectedPhoto(request, uri.toString())
        // Waits for either outcome, then asserts the import did not fail.
        until("import") { works().imported != null || works().operationError != null }
        assertNull(works().operationError)
        // The result is acknowledged with consumeImported before it is returned.
        return works().imported!!.also { model.works.consumeImported(it.id) }
    }

    private fun archiveThroughPrompt(item: ProjectItem) {
        // Archiving never happens directly: the request only raises an ARCHIVE prompt, and
        // confirming it by id does the work.
        model.works.requestArchive(item.id, owner)
        val prompt = works().prompt!!
        assertEquals(ProjectPromptKind.ARCHIVE, prompt.kind)
        model.works.confirm(prompt.id)
        // Done once the item has left the list and both the reload and the action have finished.
        until("archive") { works().items.none { it.id == item.id } && !works().loading && !works().busy }
    }

    @Test
    fun listsPagesAndFilters() {
        val seeded = seed(31)
        model.works.setActive(true)
        until("first page") { works().loaded && !works().loading }
        // The first page holds 30 of the 31 projects, so hasMore is set and loadMore brings the
        // 31st.
        assertEquals(30, works().items.size)
        assertTrue(works().hasMore)
        model.works.loadMore()
        until("second page") { works().items.size == 31 && !works().loadingMore }
        // Marks only the fifth seed as projected, so the PROJECTED filter must list exactly that
        // one.
        runBlocking { library.recordProjection(setOf(seeded[4].imageFilename!!), emptySet(), ProjectDate.now()) }
        model.works.setFilter(ProjectFilter.PROJECTED)
        until("projected") { works().loaded && !works().loading && works().items.size == 1 }
        assertEquals(seeded[4].id, works().items.single().id)
    }

    @Test
    fun searchesTitles() {
        seed(12)
        model.works.setActive(true)
        until("list") { works().items.size == 12 }
        // Of titles 1 to 12, only "个人作品 11" contains this text, as the assertion below checks.
        model.works.setSearch("作品 11")
        until("search") { !works().loading && works().items.size == 1 }
        assertEquals("个人作品 11", works().items.single().title)
        model.works.clearFilters()
        until("cleared") { works().items.size == 12 }
    }

    @Test
    fun aSearchChangedDuringAFailedImportStillLoads() {
        seed(12)
        model.works.setActive(true)
        until("list") { works().items.size == 12 }
        // Only content URIs are read, so this import fails.
        model.works.selectedPhoto(model.works.beginPhotoSelection()!!, "file:///photo.png")
        model.works.setSearch("作品 11")
        // The failing import and the search change run together, and the search must still reload
        // the list once the import has given up.
        until("import failed") { works().operationError != null && !works().importing }
        until("search") { !works().loading && works().items.size == 1 }
    }

    @Test
    fun importsAPhotoOnceAndBringsBackAnArchivedCopy() {
        model.works.setActive(true)
        until("empty list") { works().loaded }
        val first = importPhoto(photo(Color.RED))
        until("listed") { works().items.map { it.id } == listOf(first.id) && !works().busy }
        archiveThroughPrompt(first)
        // Re-importing the identical red photo returns the archived project's id rather than a new
        // one, and brings it back into the works list.
        assertEquals(first.id, importPhoto(photo(Color.RED)).id)
        until("restored by import") { works().items.map { it.id } == listOf(first.id) }
        assertTrue(File(model.library.storage.directory, first.imageFilename!!).isFile)
    }

    @Test
    fun opensTheListedWork() {
        val item = seed(1).single()
        model.works.setActive(true)
        until("list") { works().canOpen }
        var opened: ProjectItem? = null
        model.works.open(item.id, owner) { opened = it }
        // Asserted without waiting, so open must call its callback before it returns.
        assertEquals(item.id, opened?.id)
    }

    @Test
    fun archivesRestoresAndDeletesForGood() {
        val (kept, gone) = seed(2)
        model.works.setActive(true)
        until("list") { works().items.size == 2 }
        archiveThroughPrompt(kept)
        archiveThroughPrompt(gone)
        // The deleted list is a separate controller with its own state, activated after the works
        // list is turned off.
        model.works.setActive(false)
        // The management sheet's Recently Deleted page runs the archived list.
        model.deleted.setActive(true)
        until("deleted list") { deleted().items.size == 2 && !deleted().loading }
        // counts holds the archived total alongside the listed items.
        assertEquals(2, deleted().counts?.archivedCount)
        model.deleted.restore(kept.id, owner)
        until("restore") { deleted().items.map { it.id } == listOf(gone.id) && !deleted().busy && !deleted().loading }
        model.deleted.requestDelete(gone.id, owner)
        assertEquals(ProjectPromptKind.DELETE, deleted().prompt?.kind)
        model.deleted.confirm(deleted().prompt!!.id)
        until("delete") { deleted().items.isEmpty() && !deleted().busy && !deleted().loading }
        // Deleting for good removes both the image file and the database row, while the restored
        // project is back with no archivedAt.
        assertTrue(!File(model.library.storage.directory, gone.imageFilename!!).exists())
        runBlocking { assertNull(model.library.project(gone.id)) }
        runBlocking { assertNotNull(model.library.project(kept.id)?.takeIf { it.archivedAt == null }) }
    }

    @Test
    fun deletesEveryArchivedWork() {
        val items = seed(3)
        // Archives directly through the library, without prompts, so only the deleted list's
        // delete-all is under test.
        runBlocking { items.forEach { model.library.archive(it.id, ProjectDate.now()) } }
        model.deleted.setActive(true)
        until("deleted list") { deleted().items.size == 3 && !deleted().loading }
        // The plan is prepared asynchronously, so the test waits for the prompt, whose plan counts
        // all three archived projects.
        model.deleted.prepareDeleteAll()
        until("plan") { deleted().prompt != null }
        assertEquals(ProjectPromptKind.DELETE_ALL, deleted().prompt!!.kind)
        assertEquals(3, deleted().prompt!!.plan!!.count)
        model.deleted.confirm(deleted().prompt!!.id)
        until("all deleted") { deleted().items.isEmpty() && !deleted().busy && !deleted().loading }
        assertEquals(0, deleted().counts?.archivedCount)
    }

    @Test
    fun retriesAFailedRead() {
        seed(1)
        val database = File(model.library.storage.directory, "projects.sqlite")
        // One read first, so the projects.sqlite file exists before its version is changed.
        runBlocking { model.library.read(ProjectCollection.WORKS, "") }
        // Rewrites the database's user version through a separate SQLiteDatabase connection.
        fun version(value: Int) = SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = value }
        version(2)
        model.works.setActive(true)
        // With the version at 2, the read fails with READ_ERROR and the list reports canModify
        // false.
        until("read error") { works().libraryError != null }
        assertEquals(ProjectLibraryController.READ_ERROR, works().libraryError)
        assertTrue(!works().canModify)
        version(1)
        // With the version back at 1, retry reads again and the error clears.
        model.works.retry()
        until("read again") { works().libraryError == null && works().items.size == 1 }
    }
}
