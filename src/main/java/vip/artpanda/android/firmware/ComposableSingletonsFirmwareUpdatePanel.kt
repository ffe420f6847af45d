/*
 * Holds one row-scoped composable lambda in a singleton object so the same instance is reused as
 * slot content across recompositions.
 */
package vip.artpanda.android.firmware

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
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
public object ComposableSingletonsFirmwareUpdatePanel {
    internal val `lambda$500257165`: @Composable RowScope.() -> Unit =
        @Composable {
            // Font size and weight are set on the text itself here.
            LocalizedText("连接投影仪", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }

}
