/*
 * Builds the profile tab from ProfileViewModel's state: a scrolling column with the profile header
 * and grouped rows, each asking the view model to open a PersonalPage, and over it one
 * PersonalBottomSheet for the navigation's current page. Each page's panel reads the same
 * ProfileUiState and sends edits, reloads and saves back to the view model, except the device
 * update page, whose content the caller supplies. The loaded profile and session expiry reach the
 * app through LaunchedEffect callbacks, and avatar picks go through the system picker, tied to a
 * ticket from the view model.
 */
package vip.artpanda.android.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vip.artpanda.android.R
import vip.artpanda.android.auth.AccountProfile
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/**
 * The "我的" tab: the profile header and the rows that open each personal page in a sheet.
 * deviceUpdate renders the device version page and deviceSummary its row value; both come from
 * the firmware runtime of the caller.
 */
@Composable
fun ProfileFeature(
    runtime: ProfileViewModel,
    onProfile: (AccountProfile) -> Unit,
    onExpired: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    deviceSummary: String,
    deviceUpdate: @Composable ColumnScope.() -> Unit,
    bottomPadding: Dp = 0.dp,
) {
    // Collection follows the lifecycle, so the page stops reading state while it is stopped.
    val state by runtime.state.collectAsStateWithLifecycle()
    val expired by runtime.sessionExpired.collectAsStateWithLifecycle()
    // Every profile the page receives, including a language change, is handed on to the app.
    LaunchedEffect(state.profile) { state.profile?.let(onProfile) }
    // The effect is keyed on the flag, so onExpired runs once each time expired turns true, not on
    // every recomposition.
    LaunchedEffect(expired) { if (expired) onExpired() }
    // The ticket is taken before the picker opens, so a pick that returns after the page changed
    // is ignored.
    var ticket by rememberSaveable { mutableLongStateOf(-1L) }
    // A cancelled pick returns null and is dropped; the ticket starts at -1 and is kept with
    // rememberSaveable, so it outlives recreation while the picker is open.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) runtime.selectImage(uri, ticket)
    }
    // One Box, so the page sheet lies over the page rather than beside it in the tab pager.
    Box(Modifier.fillMaxSize()) {
        // The bottom is padded by bottomPadding plus 20dp, so 80dp of bottomPadding gives 100dp of
        // space after the last group.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = bottomPadding + 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            LocalizedText("我的", Modifier.padding(top = 12.dp), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // The header and the first row both open the EDIT page.
            Row(
                Modifier.fillMaxWidth().clickable { runtime.open(PersonalPage.EDIT) }.testTag("profile.header"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Avatar(state.avatar, 64.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LocalizedText(state.profile?.nickname.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    LocalizedText(state.profile?.bio.orEmpty(), color = ArtpandaColors.secondary, fontSize = 13.sp)
                }
            }
            ProfileGroup("个人管理") {
                ProfileRow(PersonalPage.EDIT.title) { runtime.open(PersonalPage.EDIT) }
                ProfileRow(PersonalPage.ACCOUNT.title) { runtime.open(PersonalPage.ACCOUNT) }
            }
            ProfileGroup("偏好设置") {
                // The value is the title AppLanguage.from gives for the profile's language code,
                // which is passed as null while no profile is loaded.
                ProfileRow(PersonalPage.LANGUAGE.title, AppLanguage.from(state.profile?.language).title) { runtime.open(PersonalPage.LANGUAGE) }
                ProfileRow(PersonalPage.DEVICE_UPDATE.title, deviceSummary) { runtime.open(PersonalPage.DEVICE_UPDATE) }
            }
            ProfileGroup("帮助与信息") {
                ProfileRow(PersonalPage.HELP.title) { runtime.open(PersonalPage.HELP) }
                ProfileRow(PersonalPage.LEGAL.title) { runtime.open(PersonalPage.LEGAL) }
                ProfileRow(PersonalPage.ABOUT.title) { runtime.open(PersonalPage.ABOUT) }
            }
            // With a null title the group has no heading, so the sign-out row stands alone.
            ProfileGroup(null) {
                ProfileRow(PersonalPage.SIGN_OUT.title, color = ArtpandaColors.destructive) { runtime.open(PersonalPage.SIGN_OUT) }
            }
        }
        // With no current page the Box ends here, so neither the sheet nor this BackHandler exists
        // and back is left to the app.
        val page = state.navigation.current ?: return@Box
        // Back while a sheet is open goes to the view model's back, which is separate from close.
        BackHandler { runtime.back() }
        // The sheet's close controls are disabled while a save runs.
        PersonalBottomSheet(
            title = page.title,
            onClose = runtime::close,
            onBack = if (state.navigation.canGoBack) runtime::back else null,
            enabled = !state.saving,
        ) {
            when (page) {
                PersonalPage.EDIT -> EditProfilePanel(state, runtime::editName, runtime::editBio, runtime::save) {
                    ticket = runtime.pickerTicket()
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                PersonalPage.ACCOUNT -> AccountSecurityPanel(state, runtime::reloadSecurity, onDeleteAccount)
                PersonalPage.LANGUAGE -> LanguagePanel(state, runtime::changeLanguage)
                PersonalPage.HELP -> HelpPanel()
                PersonalPage.LEGAL -> LegalDirectoryPanel(state, runtime::reloadLegal, runtime::openDocument)
                // TERMS reloads the first entry typed user_agreement and PRIVACY the first entry
                // of any other type; if no entry matches, the retry does nothing.
                PersonalPage.TERMS, PersonalPage.PRIVACY -> LegalArticlePanel(state) {
                    // The article is fetched again from the catalog entry it was opened from.
                    state.documents.firstOrNull { (it.documentType == "user_agreement") == (page == PersonalPage.TERMS) }
                        ?.let(runtime::openDocument)
                }
                PersonalPage.ABOUT -> AboutPanel()
                PersonalPage.SIGN_OUT -> SignOutPanel(onSignOut)
                // This page's content comes entirely from the caller.
                PersonalPage.DEVICE_UPDATE -> deviceUpdate()
            }
        }
    }
}

/**
 * Edits the draft name, bio and avatar; imePadding and the panel's own scroll keep the fields and
 * the save button reachable above the keyboard.
 */
@Composable
private fun EditProfilePanel(
    state: ProfileUiState,
    onName: (String) -> Unit,
    onBio: (String) -> Unit,
    onSave: () -> Unit,
    onPickAvatar: () -> Unit,
) = Column(
    Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // An image load blocks the avatar tap and the save button but not the text fields, which lock
    // only while saving, so typing can continue while an image loads.
    val busy = state.saving || state.imageLoading
    Box(Modifier.clickable(enabled = !busy, onClick = onPickAvatar).testTag("profile.edit.avatar")) {
        Avatar(state.draftAvatar, 88.dp)
        Image(painterResource(R.drawable.v1_profile_camera), null, Modifier.align(Alignment.BottomEnd).size(26.dp))
        // The spinner is drawn over the avatar while imageLoading is true.
        if (state.imageLoading) CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), strokeWidth = 2.dp)
    }
    LocalizedText("更换头像", color = ArtpandaColors.secondary, fontSize = 13.sp)
    OutlinedTextField(
        state.name, onName, Modifier.fillMaxWidth().testTag("profile.edit.name"),
        enabled = !state.saving, singleLine = true, label = { LocalizedText("昵称") },
    )
    OutlinedTextField(
        state.bio, onBio, Modifier.fillMaxWidth().testTag("profile.edit.bio"),
        enabled = !state.saving, label = { LocalizedText("简介") },
    )
    // Any error from the state shows above the save button.
    state.error?.let { LocalizedText(it, color = ArtpandaColors.error, fontSize = 13.sp) }
    Button(
        onClick = onSave, enabled = !busy, shape = RoundedCornerShape(50),
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("profile.edit.save"),
    ) {
        // The label switches to a saving text while the save runs.
        LocalizedText(if (state.saving) "正在保存…" else "保存", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the bitmap, or the bundled placeholder when it is null, both cropped to a circle of the
 * given size on a light grey ground.
 */
@Composable
private fun Avatar(bitmap: android.graphics.Bitmap?, size: Dp) {
    val modifier = Modifier.size(size).clip(CircleShape).background(Color(0xFFF1F1F1))
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    } else {
        Image(painterResource(R.drawable.v1_profile_avatar), null, modifier, contentScale = ContentScale.Crop)
    }
}

/**
 * A group with an optional grey heading and a rounded light panel that holds its rows.
 */
@Composable
private fun ProfileGroup(title: String?, content: @Composable ColumnScope.() -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        title?.let { LocalizedText(it, color = ArtpandaColors.secondary, fontSize = 13.sp) }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0xFFF6F6F6)),
            content = content,
        )
    }

/**
 * A tappable row with a title, an optional secondary value and a chevron, followed by a divider;
 * every row draws one, so the last row in a group also ends with a divider.
 */
@Composable
private fun ColumnScope.ProfileRow(
    title: String,
    value: String? = null,
    color: Color = ArtpandaColors.text,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 54.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title takes the remaining width, pushing the value and the chevron to the end.
        LocalizedText(title, Modifier.weight(1f), color, 15.sp)
        value?.let { LocalizedText(it, color = ArtpandaColors.secondary, fontSize = 13.sp) }
        LocalizedIcon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), ArtpandaColors.secondary)
    }
    HorizontalDivider(color = Color(0xFFE7E7E7))
}

