/*
 * Holds fixed composable lambdas that each render one LocalizedText with a constant string, so one
 * instance is shared instead of being rebuilt.
 */
package vip.artpanda.android.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import vip.artpanda.android.ui.LocalizedText

object ComposableSingletonsAuthenticatedAppKt {
    internal val `lambda$-1913348722`: @Composable () -> Unit = {
        LocalizedText("投图未打开")
    }

    /**
     * The RowScope receiver lets these three be passed where row-scoped content is expected; they
     * never use the scope.
     */
    internal val `lambda$-1141166100`: @Composable RowScope.() -> Unit = {
        LocalizedText("重试")
    }

    internal val `lambda$-653231787`: @Composable RowScope.() -> Unit = {
        LocalizedText("退出登录")
    }

    internal val `lambda$252214484`: @Composable RowScope.() -> Unit = {
        LocalizedText("好")
    }
}
