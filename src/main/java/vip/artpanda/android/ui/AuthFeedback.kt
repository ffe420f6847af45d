/*
 * Shows a login status message that is red for errors and gray otherwise. A few known server
 * messages are swapped for string resources. The message is scrolled into view whenever it or its
 * error state changes, and it is announced politely to accessibility services.
 */
package vip.artpanda.android.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R

@Composable
fun AuthFeedback(
    message: String,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    val requester = remember { BringIntoViewRequester() }
    // Keyed on both values, so an identical repeat does not scroll again, but a switch between
    // error and info does.
    LaunchedEffect(message, isError) {
        // Wait one frame so the text is laid out before scrolling to it.
        withFrameNanos { }
        requester.bringIntoView()
    }
    LocalizedText(
        message.toDisplayMessage(),
        modifier
            .bringIntoViewRequester(requester)
            .testTag("login.feedback")
            .semantics { liveRegion = LiveRegionMode.Polite },
        if (isError) ArtpandaColors.error else ArtpandaColors.secondary,
        13.sp,
    )
}

@Composable
private fun String.toDisplayMessage(): String {
    // Only these exact strings are replaced. Any other message, such as one already localized, is
    // shown as passed in.
    @StringRes
    val resource = when (this) {
        "Google 登录已取消，你可以重试或使用邮箱登录。" -> R.string.auth_google_cancelled
        "Google 登录超时，请检查网络后重试，或使用邮箱登录。" -> R.string.auth_google_timeout
        "登录超时，请检查网络后重试。" -> R.string.auth_login_timeout
        "账号服务请求失败，请稍后重试。" -> R.string.auth_request_failed
        "请求超时，请检查网络后重试。" -> R.string.auth_request_timeout
        else -> return this
    }
    // stringResource must run in composition, which is why this extension is @Composable.
    return stringResource(resource)
}
