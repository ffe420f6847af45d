/*
 * Fixed composable contents for row-scoped buttons, each drawing one LocalizedText label; being
 * top-level values, each is built once and then shared.
 */
package vip.artpanda.android.works

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import vip.artpanda.android.ui.LocalizedText

internal val goToSettingsButton: @Composable RowScope.() -> Unit = {
    LocalizedText("前往设置")
}

internal val photoDownloadOkButton: @Composable RowScope.() -> Unit = {
    LocalizedText("好")
}

/**
 * Draws the same text as photoDownloadOkButton but is a separate value.
 */
internal val `lambda$1071210336`: @Composable RowScope.() -> Unit = {
    LocalizedText("好")
}
