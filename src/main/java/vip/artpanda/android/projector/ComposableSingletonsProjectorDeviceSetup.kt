/*
 * Holds two Row-scoped composable lambdas, each created once, showing the localized labels "not
 * now" and "open settings" for projector device setup.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import vip.artpanda.android.ui.LocalizedText

object `ComposableSingletons$ProjectorDeviceSetupFeatureKt` {
    internal val `lambda$-1247308858`: @Composable RowScope.() -> Unit = {
        LocalizedText("暂不")
    }
    internal val `lambda$754802884`: @Composable RowScope.() -> Unit = {
        LocalizedText("打开设置")
    }
}
