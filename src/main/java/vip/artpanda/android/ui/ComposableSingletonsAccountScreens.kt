package vip.artpanda.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

// Shared composable content for the account screens' back button and reload button.
internal val accountBackIconContent: @Composable () -> Unit = {
    LocalizedIcon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "返回",
    )
}

/**
 * RowScope receiver fits a button content slot; the welcome screen's reload label differs only by
 * its 13.sp size.
 */
internal val accountReloadAgreementContent: @Composable RowScope.() -> Unit = {
    LocalizedText("重新加载协议")
}
