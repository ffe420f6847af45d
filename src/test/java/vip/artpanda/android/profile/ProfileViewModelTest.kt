package vip.artpanda.android.profile

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "my" tab's jobs through ProfileViewModel, SessionRepository and AuthApi against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val account = SignedIn()
    private val model by lazy {
        ProfileViewModel(
            account.api, account.repository, account.session, account.login.profile, account.login.security,
            ProfileLocalStore(context), ProfileImages(context.contentResolver),
        )
    }

    @After
    fun close() = account.close()

    @Test
    fun headerIsReloadedFromTheServerAndStored() {
        runBlocking { account.api.saveProfile(account.token, "远端昵称", "远端简介", null) }
        eventually { model.state.value.profile?.nickname == "远端昵称" && !model.state.value.loading }
        val stored = ProfileLocalStore(context).apply { activate(account.session.id, account.session.accountId) }
        assertEquals(model.state.value.profile, stored.profile(account.session.id))
    }

    @Test
    fun editSavesNameBioAndPickedAvatar() {
        eventually { !model.state.value.loading }
        model.open(PersonalPage.EDIT)
        model.selectImage(Uri.fromFile(imageFile(context.cacheDir, Bitmap.CompressFormat.PNG, "pick.png")), model.pickerTicket())
        eventually { model.state.value.avatarChanged }
        // Names count UTF-16 units and are cut at 16.
        model.editName("新的昵称新的昵称新的昵称新的昵称多出")
        model.editBio("爱画画")
        model.save()
        eventually { model.state.value.navigation.current == null && !model.state.value.saving }
        val profile = model.state.value.profile!!
        assertEquals("新的昵称新的昵称新的昵称新的昵称" to "爱画画", profile.nickname to profile.bio)
        assertNull(model.state.value.error)
        assertNotNull(profile.avatarUrl)
        // The new avatar comes back from its https URL.
        eventually { model.state.value.avatar != null }
    }

    @Test
    fun nameIsCutAtAGraphemeBoundary() {
        model.open(PersonalPage.EDIT)
        // 15 units and a two-unit emoji: the cut at 16 would split it, so the emoji goes.
        model.editName("一二三四五六七八九十一二三四五😀")
        assertEquals("一二三四五六七八九十一二三四五", model.state.value.name)
    }

    @Test
    fun avatarIsShownFromTheLocalCacheWhenOffline() {
        val jpeg = imageFile(context.cacheDir, Bitmap.CompressFormat.JPEG, "avatar.jpg").readBytes()
        val profile = runBlocking { account.api.saveProfile(account.token, "有头像", "", jpeg) }
        val online = ProfileViewModel(
            account.api, account.repository, account.session, profile, null,
            ProfileLocalStore(context), ProfileImages(context.contentResolver),
        )
        eventually { online.state.value.avatar != null }
        online.deactivate()
        account.server.close()
        val offline = ProfileViewModel(
            account.api, account.repository, account.session, profile, null,
            ProfileLocalStore(context), ProfileImages(context.contentResolver),
        )
        eventually { offline.state.value.avatar != null }
    }

    @Test
    fun accountPageLoadsSecurity() {
        model.open(PersonalPage.ACCOUNT)
        eventually { !model.state.value.securityLoading && model.state.value.security != null }
        assertEquals(listOf("email"), model.state.value.security!!.providers)
    }

    @Test
    fun languageIsSavedOnTheServer() {
        // The change needs the loaded profile; loading may not have begun yet.
        eventually { model.state.value.profile != null && !model.state.value.loading }
        model.changeLanguage(AppLanguage.ENGLISH)
        eventually { !model.state.value.preferenceBusy }
        assertEquals("en", model.state.value.profile!!.language)
        assertEquals("en", runBlocking { account.api.me(account.token) }.language)
    }

    @Test
    fun legalDirectoryOpensADocumentAndGoesBack() {
        model.open(PersonalPage.LEGAL)
        eventually { model.state.value.documents.size == 2 }
        model.openDocument(model.state.value.documents.first { it.documentType == "user_agreement" })
        eventually { model.state.value.document != null }
        assertEquals(PersonalPage.TERMS, model.state.value.navigation.current)
        assertTrue(model.state.value.document!!.body.isNotBlank())
        model.back()
        assertEquals(PersonalPage.LEGAL, model.state.value.navigation.current)
    }

    @Test
    fun signedOutElsewhereReportsAnExpiredSession() {
        eventually { !model.state.value.loading }
        runBlocking { account.api.logout(account.token) }
        model.reloadProfile()
        eventually { model.sessionExpired.value }
    }
}
