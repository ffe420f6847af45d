/*
 * Supplies shared composable text lambdas for the projection editor's dialogs. They cover a failed
 * image operation and the confirmation for removing the current image, along with that dialog's
 * button labels.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import vip.artpanda.android.ui.LocalizedText

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProjectionEditorFeatureKt {
    val cancelButton: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }

    val imageOpFailed: @Composable () -> Unit = {
        LocalizedText("图片操作未完成")
    }

    val okButton: @Composable RowScope.() -> Unit = {
        LocalizedText("好")
    }

    val removeCurrentQuestion: @Composable () -> Unit = {
        LocalizedText("移除当前图片？")
    }

    /**
     * Warns that the image leaves the projection page and the device shows its connection QR code
     * again. It also notes that the original file in the library is kept.
     */
    val removeDescription: @Composable () -> Unit = {
        LocalizedText(
            "当前图片会从投影页移除，设备返回连接二维码。作品库中的原文件保留。",
        )
    }

    val removeImageButton: @Composable RowScope.() -> Unit = {
        LocalizedText("移除图片")
    }
}
