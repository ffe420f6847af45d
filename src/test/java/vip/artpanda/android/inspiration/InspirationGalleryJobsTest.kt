package vip.artpanda.android.inspiration

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.artpanda.android.StandIn
import vip.artpanda.android.stubs.ShadowBitmapFactoryMimeType
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.EmailChallenge
import vip.artpanda.android.auth.SessionRepository
import vip.artpanda.android.auth.SessionStore
import vip.artpanda.android.works.AndroidPhotoMediaStore
import vip.artpanda.android.works.LocalPhotoLibrarySaver
import vip.artpanda.android.works.LocalProjectLibrary
import vip.artpanda.android.works.PhotoWritePermission
import vip.artpanda.android.works.ProjectCollection
import vip.artpanda.android.works.ProjectImages
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope
import vip.artpanda.android.works.SystemPhotoLibraryWriter

/** The inspiration jobs against the account API stand-in, through the gallery view model. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowBitmapFactoryMimeType::class])
class InspirationGalleryJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandIn("account-server")
    private val images = CoroutineScope(SupervisorJob())
    private lateinit var library: LocalProjectLibrary
    private lateinit var model: InspirationGalleryViewModel

    @Before
    fun signInAndOpen() {
        StandIn.trust(File(server.await("tls ").split(" ")[2]))
        val api = AuthApi(server.url("/api/v1/"))
        val email = "gallery-${UUID.randomUUID()}@example.com"
        val session = runBlocking {
            val documents = api.legalCatalog("en").map { it.id }
            val receipt = api.requestCode(email, "register")
            val code = server.await("code $email register").split(" ")[3]
            api.register(EmailChallenge(email, "register", receipt), code, "secret-1", documents).session
        }
        // The signed-in session as the session store holds it.
        val store = object : SessionStore {
            var stored: AccountSession? = session
            override fun read() = stored
            override fun save(session: AccountSession) { stored = session }
            override fun clear(expectedId: String?) { if (expectedId == null || stored?.id == expectedId) stored = null }
        }
        val owner = ProjectOwner(session.id, session.accountId)
        val scope = InspirationCacheScope(owner, PublicCatalogDirectory.open(context.cacheDir, "https://api.catalog.example/api/v1/")) { owner }
        val cache = InspirationImageCache(images)
        library = LocalProjectLibrary(ProjectStorageScope.capture(File(context.noBackupFilesDir, "Accounts"), owner) { owner })
        val projectImages = ProjectImages(context.contentResolver, File(context.cacheDir, "selected-photos"))
        val permission = PhotoWritePermission.system(context) { owner }
        model = InspirationGalleryViewModel(
            SessionInspirationCatalog(SessionRepository(api, store), session, cache, scope),
            cache,
            scope,
            { owner },
            InspirationArtworkImages(images, cache),
            InspirationImporter(cache, scope, library, { projectImages.normalize(it) }),
            LocalPhotoLibrarySaver(
                SystemPhotoLibraryWriter(AndroidPhotoMediaStore(context.contentResolver), permission::await),
                File(context.cacheDir, "photo-export"),
            ),
        )
    }

    @After
    fun close() {
        model.stopPresentation()
        images.cancel()
        server.close()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${gallery().failure}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun gallery() = model.gallery.state.value
    private fun loaded() = !gallery().loading && !gallery().loadingMore && gallery().failure == null && gallery().page > 0

    @Test
    fun browsesByGroupAndCategory() {
        model.setPresentation(true, "")
        until("catalog") { loaded() && gallery().groups.size == 3 }
        assertEquals(24L, gallery().total)
        val group = gallery().groups.single { it.name == "Nature" }
        model.selectGroup(group.id)
        until("group") { loaded() && gallery().query.groupId == group.id }
        assertEquals(8L, gallery().total)
        val category = gallery().children.first()
        model.selectCategory(category.id)
        until("category") { loaded() && gallery().query.categoryId == category.id }
        assertEquals(4, gallery().items.size)
        assertTrue(gallery().items.all { it.categoryId == category.id })
    }

    @Test
    fun searchesWithTheWorksSearchText() {
        model.setPresentation(true, "circle")
        until("search") { loaded() && gallery().query.search == "circle" }
        assertEquals(6L, gallery().total)
        assertTrue(gallery().items.all { "circle" in it.title })
    }

    @Test
    fun loadsMoreAndRefreshes() {
        model.setPresentation(true, "")
        until("first page") { loaded() }
        assertEquals(20, gallery().items.size)
        assertTrue(gallery().hasMore)
        model.gallery.loadMore()
        until("second page") { loaded() && gallery().items.size == 24 }
        assertTrue(!gallery().hasMore)
        model.refresh()
        until("refresh") { loaded() && gallery().page == 1 }
        assertEquals(20, gallery().items.size)
    }

    @Test
    fun previewsAnImageAndUsesItAsAWork() {
        model.setPresentation(true, "")
        until("catalog") { loaded() }
        val item = gallery().items.first()
        model.preview(item)
        until("preview") { model.previews.state.value.preview != null }
        assertEquals(item.imageWidth, model.previews.state.value.preview!!.image.width)
        model.previews.dismiss(true)
        val pending = model.previews.state.value.pendingUse!!
        model.use.use(model.previews.takePendingUse(pending.id)!!)
        until("import") { model.use.state.value.imported != null || model.use.state.value.failure != null }
        val work = model.use.state.value.imported!!
        assertEquals(item.title, work.title)
        assertEquals(item.categoryName, work.type)
        val listed = runBlocking { library.read(ProjectCollection.WORKS, "").page.items }
        assertEquals(listOf(work.id), listed.map { it.id })
    }
}
