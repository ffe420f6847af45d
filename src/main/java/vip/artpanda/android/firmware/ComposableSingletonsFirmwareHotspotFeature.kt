/*
 * Keeps nine composable lambdas as properties of a single object, so each is built once and can be
 * handed to Compose slots without creating a new lambda on every recomposition. Six take a
 * RowScope receiver, the shape of row-laid-out content such as button labels, and three take no
 * receiver. Each one draws a single LocalizedText, either from a string resource or from a fixed
 * literal.
 */
package vip.artpanda.android.firmware

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText

/**
 * Wraps lambda expressions as singleton properties.
 */
@Suppress(
    "ObjectPropertyName",
    "LocalVariableName",
    "MemberVisibilityCanBePrivate",
    "PrivatePropertyName",
)
public object ComposableSingletonsFirmwareHotspotFeature {
    internal val `lambda$-2071070618`: @Composable RowScope.() -> Unit =
        @Composable {
            // stringResource resolves during composition, so the text follows configuration
            // changes while the lambda instance itself stays fixed.
            LocalizedText(stringResource(R.string.firmware_hotspot_use))
        }

    internal val `lambda$-1562291804`: @Composable RowScope.() -> Unit =
        @Composable {
            LocalizedText("取消")
        }

    internal val `lambda$641361824`: @Composable () -> Unit =
        @Composable {
            LocalizedText(stringResource(R.string.firmware_hotspot_choice_title))
        }

    internal val `lambda$895751231`: @Composable () -> Unit =
        @Composable {
            LocalizedText(stringResource(R.string.firmware_hotspot_choice_message))
        }

    internal val `lambda$-544734176`: @Composable RowScope.() -> Unit =
        @Composable {
            LocalizedText("重新检查")
        }

    internal val `lambda$406627897`: @Composable RowScope.() -> Unit =
        @Composable {
            LocalizedText(stringResource(R.string.login_wifi_settings))
        }

    /**
     * Same content as an earlier property, held as a separate instance.
     */
    internal val `lambda$-257364421`: @Composable RowScope.() -> Unit =
        @Composable {
            LocalizedText("重新检查")
        }

    internal val `lambda$1201541365`: @Composable RowScope.() -> Unit =
        @Composable {
            LocalizedText("取消")
        }

    internal val `lambda$1980125247`: @Composable () -> Unit =
        @Composable {
            LocalizedText("暂未读到设备版本")
        }

}
