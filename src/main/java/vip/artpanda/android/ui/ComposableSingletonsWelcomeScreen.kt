/*
 * Four top-level lambdas with a RowScope receiver each draw one fixed label through LocalizedText.
 * The login label is largest at 17 sp, the two policy links share 15 sp semibold underlined, and
 * the reload label is smallest at 13 sp.
 */
package vip.artpanda.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

// Shared button content for the welcome screen.
internal val passwordLoginButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        "账号密码登录",
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The underline marks this label as a link, and the privacy policy label repeats its styling.
 */
internal val userAgreementButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        "用户协议",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * Its styling is identical to the user agreement label, so change both together to keep them
 * alike.
 */
internal val privacyPolicyButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        "隐私政策",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * It has the same wording as the account screens' reload label, but sets 13 sp where that one
 * passes no font size.
 */
internal val welcomeReloadAgreementContent: @Composable RowScope.() -> Unit = {
    LocalizedText("重新加载协议", fontSize = 13.sp)
}
