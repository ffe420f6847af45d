/*
 * Builds the sign-in welcome screen from an AuthUiState and forwards every user action to the
 * caller's callbacks, so none of the auth state is held here. WelcomeScreen stacks a hero image,
 * the logo, a flexible spacer and a footer column with two provider buttons, an error box and
 * ConsentFooter. The spacer's height depends on the footer's measured height, which is kept in
 * local state. The first frame therefore uses an estimate and the next frame uses the real height.
 * ProviderButton gives both sign-in buttons one look, and ConsentFooter shows the consent
 * checkbox, the legal links, and the legal loading or error status.
 */
package vip.artpanda.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.R
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.auth.LegalSummary

@Composable
fun WelcomeScreen(
    state: AuthUiState,
    onEmail: () -> Unit,
    onGoogle: () -> Unit,
    onConsent: () -> Unit,
    onLegal: (LegalSummary) -> Unit,
    onRetry: () -> Unit,
) {
    // The density is read here in composable scope because the onSizeChanged callback below runs
    // outside composition and needs it to turn pixels into dp.
    val density = LocalDensity.current
    // A first guess at the footer height, replaced by the measured value once the footer is laid
    // out; after each change the spacer is computed again on recomposition.
    var footerHeight by remember { mutableStateOf(245.dp) }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            // Hide this screen from accessibility services while the form is visible
            .then(if (state.formVisible) Modifier.localizedClearAndSetSemantics { } else Modifier),
    ) {
        // The hero is a third of the height, kept between 192dp and 255dp. At maxHeight 800dp a
        // third is 264dp, so it is capped at 255dp; at 500dp a third is about 167dp, so it is
        // raised to 192dp.
        val heroHeight = minOf(255.dp, maxOf(192.dp, maxHeight * 0.33f))
        // Subtracting 48dp takes off the column's 24dp side padding on each side. At maxWidth
        // 360dp this gives 312dp, which is capped to 310dp.
        val heroWidth = minOf(310.dp, maxWidth - 48.dp)
        val topSpacing = 35.dp
        val bottomSpacing = 42.dp
        val gap = 32.dp
        val logoBlock = 60.dp
        // Whatever height is left over pushes the footer to the bottom. At 800dp: 800 − 35 − 255 −
        // 60 − 245 − 42 = 163dp. At 600dp the rest is negative (−25dp), so it is clamped to the
        // 32dp gap and the column scrolls instead.
        val flexibleSpace = maxOf(
            gap,
            maxHeight - topSpacing - heroHeight - logoBlock - footerHeight - bottomSpacing,
        )
        // The top and bottom padding here use the same values subtracted in flexibleSpace, so the
        // sum of the content heights matches maxHeight when nothing overflows.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = topSpacing, bottom = bottomSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Image(
                painterResource(R.drawable.login_sketchbook_hero),
                null,
                Modifier.size(heroWidth, heroHeight),
                contentScale = ContentScale.Fit,
            )
            Image(
                painterResource(R.drawable.artpanda_logo),
                "Artpanda",
                Modifier.size(200.dp, 60.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(flexibleSpace))
            // The width is capped at 390dp before fillMaxWidth, so the footer fills narrow screens
            // but stays 390dp wide on wide ones. Its measured height is fed back into
            // footerHeight.
            Column(
                Modifier
                    .widthIn(max = 390.dp)
                    .fillMaxWidth()
                    .onSizeChanged { footerHeight = with(density) { it.height.toDp() } },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                    // A non-null busy value means a sign-in is already running, so both provider
                    // buttons are disabled until it is cleared.
                    ProviderButton(
                        onClick = onGoogle,
                        enabled = state.busy == null,
                        tag = "login.google",
                    ) {
                        // Only the busy value "google" swaps this button's label for a spinner.
                        // Any other non-null value just disables the button.
                        if (state.busy == "google") {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painterResource(R.drawable.google_logo),
                                    null,
                                    Modifier.size(20.dp),
                                )
                                LocalizedText(
                                    "通过 Google 继续",
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    Row(
                        Modifier.padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(Modifier.weight(1f), color = ArtpandaColors.line)
                        LocalizedText(
                            "或",
                            color = ArtpandaColors.secondary,
                            fontSize = 13.sp,
                        )
                        HorizontalDivider(Modifier.weight(1f), color = ArtpandaColors.line)
                    }
                    // The email button has no busy spinner of its own; it is only disabled while
                    // any sign-in is busy.
                    ProviderButton(
                        onClick = onEmail,
                        enabled = state.busy == null,
                        tag = "login.email-entry",
                    ) {
                        Icon(Icons.Filled.MailOutline, null, Modifier.size(21.dp))
                        LocalizedText("使用邮箱继续", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The error is shown here only while the form is hidden. When the form is visible
                // this screen's semantics are cleared, so the error is left to the form.
                state.error?.let { err ->
                    if (!state.formVisible) {
                        AuthFeedback(
                            err,
                            isError = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(ArtpandaColors.error.copy(alpha = .08f), RoundedCornerShape(14.dp))
                                .padding(12.dp),
                        )
                    }
                }
                // The same state and callbacks are passed straight through; the footer keeps no
                // state of its own.
                ConsentFooter(state, onConsent, onLegal, onRetry)
            }
        }
    }
}

/**
 * An outlined, full-width button at least 52dp tall, with white fill and the app's line color as
 * its border. The tag becomes a test tag, so UI tests can find each provider button.
 */
@Composable
private fun ProviderButton(
    onClick: () -> Unit,
    enabled: Boolean,
    tag: String,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .testTag(tag),
        shape = RoundedCornerShape(17.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = ArtpandaColors.text,
        ),
        border = BorderStroke(1.dp, ArtpandaColors.line),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        content = content,
    )
}

/**
 * Lays out the consent line in a FlowRow that wraps on narrow widths, then one status area below
 * it. The consent prompt and the legal error or loading indicator only appear when the state asks
 * for them.
 */
@Composable
private fun ConsentFooter(
    state: AuthUiState,
    onConsent: () -> Unit,
    onLegal: (LegalSummary) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalArrangement = Arrangement.Center,
        ) {
            // The checkbox ignores the new checked value and just calls onConsent, so the caller
            // owns the toggle. It is enabled only when exactly two documents are loaded, nothing
            // is loading and no sign-in is busy. It is sized at 48dp so it lines up with the 48dp
            // text boxes and buttons next to it.
            Checkbox(
                checked = state.accepted,
                onCheckedChange = { onConsent() },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("login.legal-consent")
                    .localizedSemantics { contentDescription = "同意用户协议与隐私政策" },
                enabled = state.documents.size == 2 && !state.legalLoading && state.busy == null,
                colors = CheckboxDefaults.colors(
                    checkedColor = ArtpandaColors.red,
                    uncheckedColor = ArtpandaColors.secondary,
                ),
            )
            // The plain text pieces get the same 48dp minimum height and centering, so the words
            // sit on one baseline with the checkbox and link buttons when the row wraps.
            Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                LocalizedText(
                    "我已阅读并同意",
                    color = ArtpandaColors.secondary,
                    fontSize = 15.sp,
                )
            }
            // Each document is found by its documentType. If there are duplicates, the first one
            // wins. If none is found, the link is disabled and its click does nothing.
            val agreement = state.documents.firstOrNull { it.documentType == "user_agreement" }
            TextButton(
                onClick = { agreement?.let(onLegal) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = agreement != null,
                contentPadding = PaddingValues(horizontal = 3.dp),
            ) {
                LocalizedText(
                    "《用户协议》",
                    color = ArtpandaColors.red,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                LocalizedText(
                    "和",
                    color = ArtpandaColors.secondary,
                    fontSize = 15.sp,
                )
            }
            val privacy = state.documents.firstOrNull { it.documentType == "privacy_policy" }
            TextButton(
                onClick = { privacy?.let(onLegal) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = privacy != null,
                contentPadding = PaddingValues(horizontal = 3.dp),
            ) {
                LocalizedText(
                    "《隐私政策》",
                    color = ArtpandaColors.red,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The prompt is shown only after consentPrompt is set and disappears once the box is
        // checked, even if consentPrompt stays true.
        if (state.consentPrompt && !state.accepted) {
            LocalizedText(
                "请先勾选协议，再继续登录",
                color = ArtpandaColors.red,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // A legal error takes priority over the loading state: if both are set, only the error and
        // the retry button are shown.
        if (state.legalError != null) {
            LocalizedText(
                state.legalError,
                color = ArtpandaColors.error,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // Retry is handed to the caller; this screen does not clear legalError itself.
            TextButton(onRetry) { LocalizedText("重试") }
        } else if (state.legalLoading) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                LocalizedText("正在读取协议…", color = ArtpandaColors.secondary, fontSize = 13.sp)
            }
        }
    }
}
