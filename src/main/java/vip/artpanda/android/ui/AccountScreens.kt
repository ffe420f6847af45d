package vip.artpanda.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.auth.LegalSummary

/** Caption under a legal document's title: its version and the language it is written in. */
fun legalVersionLabel(summary: LegalSummary): String =
    "版本 ${summary.version} · ${if (summary.locale == "en") "英文" else "简体中文"}"

/**
 * Full-screen reader for state.openDocument: the body once it has loaded for this document, the
 * load error with a reload button, or a spinner meanwhile. Back (arrow or system) closes it.
 */
@Composable
fun LegalScreen(state: AuthUiState, onClose: () -> Unit, onRetry: () -> Unit) {
    val document = state.openDocument ?: return
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Color.White).safeDrawingPadding().testTag("legal")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose, Modifier.testTag("legal.close"), content = accountBackIconContent)
            LocalizedText(document.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        val content = state.legalContent?.takeIf { it.document == document }
        val error = state.documentError
        when {
            content != null -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText(legalVersionLabel(document), color = ArtpandaColors.secondary, fontSize = 12.sp)
                SelectionContainer { Text(content.body, fontSize = 15.sp, lineHeight = 24.sp) }
            }
            error != null -> Column(
                Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LocalizedText(error, color = ArtpandaColors.error, fontSize = 14.sp)
                TextButton(onRetry, Modifier.testTag("legal.retry"), content = accountReloadAgreementContent)
            }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}
