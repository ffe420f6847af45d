/*
 * Supplies fixed composable slot contents for the gallery screen: three icons, a loading row and a
 * notice item for the lazy grid, and a retry label. The icons are wrapped with
 * composableLambdaInstance, while the grid items and the label are plain receiver lambdas, so each
 * can be placed only in a slot of the matching type.
 */
package vip.artpanda.android.inspiration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

// Shared composable lambdas used by the inspiration gallery screen.
internal object ComposableSingletons_InspirationGalleryScreenKt {
    /**
     * Icon, string, modifier and color are passed positionally to LocalizedIcon, giving a 20 dp
     * icon in the secondary color.
     */
    internal val refreshIcon: @Composable () -> Unit =
        composableLambdaInstance(
            -589115713, false,
            @Composable {
                LocalizedIcon(
                    Icons.Outlined.Refresh,
                    "刷新灵感图库",
                    Modifier.size(20.dp),
                    ArtpandaColors.secondary
                )
            }
        ) as @Composable () -> Unit
    /**
     * Only the icon and null are passed here, unlike the refresh and close icons, which also give
     * a size.
     */
    internal val downloadIcon: @Composable () -> Unit =
        composableLambdaInstance(
            615741038, false,
            @Composable {
                LocalizedIcon(
                    Icons.Outlined.FileDownload,
                    null
                )
            }
        ) as @Composable () -> Unit
    /**
     * The row spans the grid cell's width and is at least 160 dp tall, centering a 20 dp spinner,
     * an 8 dp gap and the loading text on both axes.
     */
    internal val loadingItem: @Composable LazyGridItemScope.() -> Unit =
        {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // strokeWidth is named because it follows parameters left at their defaults;
                    // the 2 dp stroke suits the 20 dp size.
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        ArtpandaColors.secondary, strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    LocalizedText(
                        "正在读取图库…",
                        color = ArtpandaColors.secondary,
                        fontSize = 15.sp, lineHeight = 20.sp
                    )
                }
        }
    /**
     * Sized at 18 dp, smaller than the 20 dp refresh icon, and no color is passed.
     */
    internal val closePreviewIcon: @Composable () -> Unit =
        composableLambdaInstance(
            878499284, false,
            @Composable {
                LocalizedIcon(
                    Icons.Outlined.Close,
                    "关闭图片预览",
                    Modifier.size(18.dp)
                )
            }
        ) as @Composable () -> Unit
    /**
     * Set at 12 sp with a 16 sp line height, smaller than the 15/20 sp loading text.
     */
    internal val offlineNotice: @Composable LazyGridItemScope.() -> Unit =
        {
                LocalizedText(
                    "网络暂不可用，正在显示已缓存的图库。",
                    color = ArtpandaColors.secondary, fontSize = 12.sp, lineHeight = 16.sp
                )
        }
    /**
     * The RowScope receiver lets it serve as the content of a Row-based slot such as a button.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit =
        {
                LocalizedText("重试")
        }
}
