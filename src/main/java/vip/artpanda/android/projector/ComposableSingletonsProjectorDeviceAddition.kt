/*
 * Holds composable lambdas, each created once in a singleton object, that show fixed localized
 * text for adding a projector device, plus an empty per-projector content slot.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import vip.artpanda.android.ui.LocalizedText

object `ComposableSingletons$ProjectorDeviceAdditionFeatureKt` {
    internal val `lambda$1720703314`: @Composable RowScope.() -> Unit = {
        LocalizedText("好")
    }
    /**
     * Tells the user the chosen device cannot be connected for now.
     */
    internal val `lambda$1821685592`: @Composable () -> Unit = {
        LocalizedText("暂时无法连接所选设备")
    }
    internal val `lambda$7892889`: @Composable () -> Unit = {
        LocalizedText("请重新搜索后再试，当前设备连接已保留。")
    }

    // Empty content slot for each projector shown in the search sheet
    internal val `lambda$-1343888847`: @Composable ColumnScope.(DiscoveredProjector) -> Unit = {
    }
}
