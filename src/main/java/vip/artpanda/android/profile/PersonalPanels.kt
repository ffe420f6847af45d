/*
 * Renders the Compose panels of the personal area: account security, language choice, help topics,
 * the legal list and article, about, and sign-out. Each public panel reads a ProfileUiState
 * snapshot or fixed text and reports taps back through callbacks, so the panels hold no data of
 * their own beyond scroll and expansion state. Panels that depend on loaded data pick one branch
 * per recomposition: content when the data is present, otherwise RetryMessage when an error string
 * exists, otherwise LoadingRow. PersonalCard, RetryMessage and LoadingRow are the shared building
 * blocks.
 */
package vip.artpanda.android.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.auth.LegalSummary
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.legalVersionLabel
import vip.artpanda.android.ui.localizedSemantics
import vip.artpanda.android.ui.localizedString

@Composable
fun AccountSecurityPanel(
    state: ProfileUiState,
    onRetry: () -> Unit,
    onDeleteAccount: () -> Unit = {},
) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
    // The delete-account row is shown only inside the loaded branch, so it cannot be tapped while
    // security data is loading or has failed.
    PersonalCard {
        val security = state.security
        if (security != null) {
            SecurityRow("账户类型", "普通账户")
            HorizontalDivider(color = Color(0xFFE7E7E7))
            SecurityRow("已验证邮箱", security.maskedEmail ?: "未绑定")
            HorizontalDivider(color = Color(0xFFE7E7E7))
            // Provider codes are mapped to labels and joined with " / ". For example, ["google",
            // "email", "github"] gives "Google / " plus the localizedString result for the email
            // label, then " / github". Unknown codes pass through unchanged, and an empty list
            // gives an empty string.
            SecurityRow("登录方式", security.providers.map {
                when (it) { "google" -> "Google"; "apple" -> "Apple"; "email" -> localizedString("邮箱"); else -> it }
            }.joinToString(" / "))
            HorizontalDivider(color = Color(0xFFE7E7E7))
            SecurityRow("登录密码", if (security.hasPassword) "已设置" else "未设置")
            HorizontalDivider(color = Color(0xFFE7E7E7))
            // The height minimum is applied before the horizontal padding and there is no vertical
            // padding, so the whole tappable row is at least 56dp tall.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onDeleteAccount)
                    .heightIn(min = 56.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LocalizedText(stringResource(R.string.deletion_title), Modifier.weight(1f), ArtpandaColors.destructive, 15.sp)
                LocalizedIcon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), ArtpandaColors.secondary)
            }
        } else if (state.securityError != null) {
            RetryMessage(state.securityError, onRetry)
        } else {
            LoadingRow("正在读取账户…")
        }
    }
    // When security data is already shown and a later error also arrives, the error and retry
    // button appear below the card, so the old values stay visible.
    if (state.security != null && state.securityError != null) RetryMessage(state.securityError, onRetry)
}

/**
 * The title keeps its natural width and the value takes the remaining space, right-aligned.
 * Padding comes before heightIn, so each row is at least 38 + 2×8 = 54dp tall.
 */
@Composable
private fun SecurityRow(title: String, value: String) =
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 38.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { LocalizedText(title, fontSize = 15.sp); LocalizedText(value, Modifier.weight(1f), ArtpandaColors.secondary, 13.sp, textAlign = TextAlign.End) }

@Composable
fun LanguagePanel(
    state: ProfileUiState,
    onChoose: (AppLanguage) -> Unit,
) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
    PersonalCard {
        // Every AppLanguage entry gets a row, and dividers appear only between rows (index > 0).
        // The selected row is the entry that equals AppLanguage.from applied to the profile's
        // language.
        AppLanguage.entries.forEachIndexed { index, language ->
            val selected = AppLanguage.from(state.profile?.language) == language
            if (index > 0) HorizontalDivider(color = Color(0xFFE7E7E7))
            Row(
                Modifier.fillMaxWidth()
                    .background(if (selected) Color(0xFFF6F6F6) else Color.White)
                    .clickable(enabled = !state.preferenceBusy && state.profile != null) { onChoose(language) }
                    .localizedSemantics { this.selected = selected }
                    .padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText(language.title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                // The Spacer has the same 20dp size as the check icon, so titles keep the same
                // width whether or not a row is selected.
                if (selected) LocalizedIcon(Icons.Outlined.Check, null, Modifier.size(20.dp)) else Spacer(Modifier.size(20.dp))
            }
        }
    }
    if (state.preferenceBusy) LoadingRow("请稍候…")
    // Any general error from the state is shown under the list, whether or not a change is busy.
    state.error?.let { LocalizedText(it, Modifier.padding(top = 16.dp), ArtpandaColors.error, 13.sp) }
}

@Composable
fun HelpPanel(initialExpanded: Int? = null) {
    // Holds the index of the single open topic, or null when all are closed, and survives
    // configuration changes. initialExpanded is read only when this state is first created, so
    // later changes to that argument are ignored.
    var expanded by rememberSaveable { mutableStateOf(initialExpanded) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
        helpTopics.forEachIndexed { index, (title, body) ->
            Row(
                Modifier.fillMaxWidth().clickable { expanded = if (expanded == index) null else index }
                    .localizedSemantics { stateDescription = if (expanded == index) "已展开" else "已收起" }
                    .padding(vertical = 18.dp).heightIn(min = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                LocalizedText(title, Modifier.weight(1f), fontSize = 15.sp)
                LocalizedIcon(if (expanded == index) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(18.dp))
            }
            // The body appears only under the open topic. The divider that follows is drawn under
            // every topic, including the last.
            if (expanded == index) LocalizedText(body, Modifier.padding(bottom = 12.dp), Color(0xFF777777), 13.sp, lineHeight = 24.sp)
            HorizontalDivider(color = Color(0xFFE7E7E7))
        }
    }
}

@Composable
fun LegalDirectoryPanel(
    state: ProfileUiState,
    onRetry: () -> Unit,
    onOpen: (LegalSummary) -> Unit,
) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(16.dp)) {
    LocalizedText("查看协议及其版本。", color = ArtpandaColors.secondary, fontSize = 15.sp)
    // The card appears only when exactly two documents are loaded. Any other count, including
    // none, falls through to the error or loading branch.
    if (state.documents.size == 2) PersonalCard {
        state.documents.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(color = Color(0xFFE6E6E6))
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(item) }
                    .padding(horizontal = 16.dp, vertical = 12.dp).heightIn(min = 60.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    LocalizedText(item.title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    LocalizedText(item.version, color = ArtpandaColors.secondary, fontSize = 13.sp)
                }
                LocalizedIcon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), ArtpandaColors.secondary)
            }
        }
    } else if (state.legalError != null) RetryMessage(state.legalError, onRetry) else LoadingRow("正在读取协议…")
}

@Composable
fun LegalArticlePanel(
    state: ProfileUiState,
    onRetry: () -> Unit,
) = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(18.dp)) {
    val document = state.document
    if (document != null) {
        LocalizedText("ARTPANDA", color = ArtpandaColors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
        LocalizedText(document.document.title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        LocalizedText(legalVersionLabel(document.document), color = ArtpandaColors.secondary, fontSize = 12.sp)
        // The body uses a plain Text inside SelectionContainer so readers can select and copy the
        // agreement text.
        SelectionContainer { Text(document.body, fontSize = 15.sp, lineHeight = 24.sp) }
    } else if (state.legalError != null) RetryMessage(state.legalError, onRetry) else LoadingRow("正在读取协议…")
}

@Composable
fun AboutPanel() = Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
    // align centers the fixed 150×65dp logo inside the scrolling column.
    Image(
        painter = painterResource(R.drawable.artpanda_logo),
        contentDescription = "Artpanda",
        modifier = Modifier.align(Alignment.CenterHorizontally)
            .padding(top = 5.dp, bottom = 18.dp)
            .size(width = 150.dp, height = 65.dp),
    )
    LocalizedText(
        "把想象，画在生活里",
        Modifier.fillMaxWidth().padding(bottom = 24.dp).heightIn(min = 27.dp),
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    ArticleParagraph("Artpanda 将投影设备与绘画创作连接起来，陪你把灵感变成作品。")
    LocalizedText("连接与创作", Modifier.padding(top = 23.dp, bottom = 13.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    ArticleParagraph("通过蓝牙连接投影仪，选择 Wi-Fi 后，即可编辑与投影作品。")
    LocalizedText("作品与投影", Modifier.padding(top = 23.dp, bottom = 13.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    ArticleParagraph("从相册导入图片，或在灵感图库挑选作品。进入投图页后，画面调整会实时更新。")
    Spacer(Modifier.height(13.dp))
    // The newline splits this paragraph into two lines within one text block.
    ArticleParagraph("第一版\nArtpanda · 把想象，画在生活里。")
}

@Composable
private fun ArticleParagraph(value: String) =
    LocalizedText(value, color = Color(0xFF777777), fontSize = 13.sp, lineHeight = 24.sp)

/**
 * The panel is a ColumnScope extension because Modifier.weight needs a parent Column. The message
 * column takes all leftover height, which pushes the button to the bottom of the caller's column.
 */
@Composable
fun ColumnScope.SignOutPanel(onSignOut: () -> Unit) {
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 72.dp),
    ) {
        LocalizedText(
            "确定退出当前账户吗？",
            Modifier.fillMaxWidth(),
            color = Color(0xFF777777),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
    Button(
        onClick = onSignOut,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).heightIn(min = 50.dp),
        shape = RoundedCornerShape(50),
    ) {
        LocalizedText("确认退出", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Wraps content in a white rounded card with a light border. The ColumnScope receiver lets callers
 * lay out rows directly inside the card's column.
 */
@Composable
private fun PersonalCard(content: @Composable ColumnScope.() -> Unit) = Surface(
    shape = RoundedCornerShape(18.dp),
    color = Color.White,
    border = BorderStroke(1.dp, Color(0xFFDEDEDE)),
) { Column(Modifier.fillMaxWidth(), content = content) }

@Composable
private fun RetryMessage(message: String, onRetry: () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        LocalizedText(message, color = ArtpandaColors.error, fontSize = 14.sp)
        TextButton(onClick = onRetry) {
            LocalizedText("重试")
        }
    }

@Composable
private fun LoadingRow(message: String) = Row(
    Modifier.fillMaxWidth().heightIn(min = 100.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
) {
    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    LocalizedText(message, fontSize = 14.sp)
}

/**
 * Each pair is a title and a body, destructured in HelpPanel. Topics are identified by list
 * position, so reordering them changes which topic a saved or initial expanded index opens.
 */
private val helpTopics = listOf(
    "如何连接投影仪？" to "点击工作台的“搜索设备”，选择附近的投影仪并连接蓝牙，然后开机并选择 Wi-Fi。",
    "如何选择 Wi-Fi？" to "扫描完成后选择 Wi-Fi 并输入密码。若列表中没有所需网络，可选择“其他网络”手动输入名称。",
    "为什么蓝牙连接了还要开机？" to "蓝牙连接与投影仪开机是两种状态。设备卡保留单独的开机按钮，不把蓝牙连接当作已经开机。",
    "怎样导入与投影作品？" to "在作品页点击加号，从相册选择一张图片。设备就绪后，打开图片即可自动投影；四角校正、缩放和旋转等调整会实时生效。",
    "如何修改个人资料？" to "在个人中心点击头像或昵称进入编辑资料。点击“更换头像”选择图片，修改昵称或简介后，点击“保存”。",
)
