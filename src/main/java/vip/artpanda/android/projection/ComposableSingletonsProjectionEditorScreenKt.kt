/*
 * Holds two reusable composable lambdas for the projection editor screen. One is a small semibold
 * label for the Bluetooth backup connection and the other is a back glyph.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProjectionEditorScreenKt {
    /**
     * Because of the RowScope receiver, this lambda can only be invoked inside a row-like slot,
     * such as a button's content.
     */
    val bluetoothBackupLabel: @Composable (RowScope.() -> Unit) =
        {
            LocalizedText(
                "蓝牙备用连接",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

    val glyph: @Composable () -> Unit =
        {
            ProjectionGlyph(
                icon = R.drawable.v1_projection_back,
                size = 25.dp,
                tint = ProjectionInk,
            )
        }
}
