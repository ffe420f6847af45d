package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedText

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }

/**
 * Hint shows both name forms, with a hyphen or an underscore after YM.
 */
internal val hotspotNamePlaceholder: @Composable () -> Unit = { LocalizedText("YM-… 或 YM_…") }

/**
 * Drawn in the secondary color, like changeDeviceButtonContent.
 */
internal val manualHotspotNameButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("手动输入热点名称", color = ArtpandaColors.Secondary)
    }

internal val changeDeviceButtonContent: @Composable RowScope.() -> Unit = {
                LocalizedText("更换设备", color = ArtpandaColors.Secondary)
            }
