/*
 * Holds two prebuilt composable bodies, a message text and a row-scoped text label.
 */
package vip.artpanda.android.inspiration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import vip.artpanda.android.ui.LocalizedText

// Shared composable lambdas used by the inspiration gallery feature dialog.
internal object ComposableSingletons_InspirationGalleryFeatureKt {
    /**
     * composableLambdaInstance wraps the body in a reusable instance under this integer key, with
     * tracking off.
     */
    internal val lambda221823742: @Composable () -> Unit =
        composableLambdaInstance(
            221823742, false,
            @Composable {
                LocalizedText("作品操作未完成")
            }
        ) as @Composable () -> Unit
    /**
     * A plain RowScope lambda, so it fits Row-based slots such as button content.
     */
    internal val lambda699500860: @Composable RowScope.() -> Unit =
        {
                LocalizedText("好")
        }
}
