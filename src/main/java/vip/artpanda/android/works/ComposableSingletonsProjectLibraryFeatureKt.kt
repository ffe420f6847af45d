/*
 * Fixed composable contents for the project library feature: row-scoped button labels plus
 * receiver-less title, body and slot contents, each a top-level value built once.
 */
package vip.artpanda.android.works

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import vip.artpanda.android.ui.LocalizedText

/**
 * Takes a Boolean and draws nothing; the argument is ignored.
 */
internal val emptyInspirationSlot: @Composable (Boolean) -> Unit = { _ -> }

internal val connectDeviceButton: @Composable RowScope.() -> Unit = {
    LocalizedText("连接设备")
}

internal val connectPromptCancelButton: @Composable RowScope.() -> Unit = {
    LocalizedText("取消")
}

/**
 * Has no RowScope receiver, so it can fill slots outside a Row.
 */
internal val noDeviceTitle: @Composable () -> Unit = {
    LocalizedText("未连接设备")
}

internal val connectDeviceFirstText: @Composable () -> Unit = {
    LocalizedText("请先连接设备，再开始投图。")
}
