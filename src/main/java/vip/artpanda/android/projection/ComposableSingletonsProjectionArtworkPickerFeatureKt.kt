/*
 * Holds fixed composable lambdas that the artwork picker passes as icon, button and message slots.
 * Because they are vals of an object, each lambda is built once and every caller reuses that same
 * instance.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable

import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProjectionArtworkPickerFeatureKt {
    val emptyContent: @Composable () -> Unit = {
    }

    val backIcon: @Composable () -> Unit = {
        LocalizedIcon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回图片来源")
    }

    /**
     * The RowScope receiver lets this fill a button's content slot. Of the two button labels here,
     * only the cancel label sets ProjectionInk as its color.
     */
    val textButtonCancel: @Composable RowScope.() -> Unit = {
        LocalizedText("取消", color = ProjectionInk)
    }

    val textButtonGood: @Composable RowScope.() -> Unit = {
        LocalizedText("好")
    }

    val textNoImageImported: @Composable () -> Unit = {
        LocalizedText("照片未导入")
    }
}
