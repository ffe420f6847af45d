/*
 * Fixed composable contents for the project library screen: row-scoped button labels, plus
 * receiver-less icons and texts for plain content slots. Each is a top-level value built once, so
 * every reference yields the same lambda instance.
 */
package vip.artpanda.android.works

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

internal val albumButtonLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("相册")
}

/**
 * Only this icon and clearSearchIcon pass a content description; the other icons here pass null.
 */
internal val addWorkIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.Outlined.Add, contentDescription = "添加作品")
}

internal val emptyLibraryIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.Outlined.AddPhotoAlternate, contentDescription = null)
}

/**
 * The only label here with an explicit font size, 15 sp; the others keep LocalizedText's default.
 */
internal val manageButtonLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("管理", fontSize = 15.sp)
}

internal val reloadButtonLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("重新读取")
}

/**
 * The description goes in positionally as the second argument; size is fixed at 18 dp and the tint
 * is a fixed ARGB colour rather than one from the theme.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    LocalizedIcon(
        Icons.Outlined.Cancel,
        "清除搜索",
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF8E8E93)
    )
}

internal val downloadIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.Outlined.FileDownload, contentDescription = null)
}

/**
 * Has no RowScope receiver, unlike the button labels, so it fits a plain content slot.
 */
internal val restoreWorkLabel: @Composable () -> Unit = {
    LocalizedText("恢复作品")
}

internal val restoreIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.AutoMirrored.Outlined.Undo, contentDescription = null)
}

internal val deleteIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.Outlined.DeleteOutline, contentDescription = null)
}

/**
 * Draws the same text as connectPromptCancelButton, but the screen keeps its own value.
 */
internal val promptCancelButton: @Composable RowScope.() -> Unit = {
    LocalizedText("取消")
}

internal val errorOkButton: @Composable RowScope.() -> Unit = {
    LocalizedText("好")
}

internal val operationFailedTitle: @Composable () -> Unit = {
    LocalizedText("作品操作未完成")
}
