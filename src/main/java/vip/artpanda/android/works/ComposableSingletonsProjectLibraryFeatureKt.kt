package vip.artpanda.android.works

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import vip.artpanda.android.ui.LocalizedText

/**
 * Takes a Boolean and ignores it, drawing nothing, to fill a Boolean-taking composable slot with
 * no content.
 */
internal val `lambda$-1567041045`: @Composable (Boolean) -> Unit = { _ -> }

internal val `lambda$-1681259585`: @Composable RowScope.() -> Unit = {
    LocalizedText("连接设备")
}

internal val `lambda$603435585`: @Composable RowScope.() -> Unit = {
    LocalizedText("取消")
}

internal val `lambda$-156951611`: @Composable () -> Unit = {
    LocalizedText("未连接设备")
}

internal val `lambda$985395974`: @Composable () -> Unit = {
    LocalizedText("请先连接设备，再开始投图。")
}
