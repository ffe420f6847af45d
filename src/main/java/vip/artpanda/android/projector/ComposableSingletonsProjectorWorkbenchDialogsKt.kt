/*
 * Holds composable lambdas as object-level values, so callers reuse one lambda instance instead of
 * building a new one. Each lambda draws one fixed string through LocalizedText. The ones with a
 * RowScope receiver fit button content slots. The plain ones suit slots with no receiver, such as
 * dialog titles or texts. No state is shared and no call order is needed.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedText

// Shared button labels, titles and texts for the projector workbench dialogs.
object ComposableSingletonsProjectorWorkbenchDialogsKt {
    /**
     * Passes 16.sp and SemiBold, so this label renders larger and heavier than the unstyled labels
     * below.
     */
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u53d6\u6d88", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val connectDeviceButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u8fde\u63a5\u8bbe\u5907", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val switchButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u5207\u6362")
    }

    /**
     * cancelTextButton2, cancelTextButton3 and cancelButton use the same escaped string, so
     * changing this label means editing each of them.
     */
    internal val cancelTextButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u53d6\u6d88")
    }

    internal val switchProjectorQuestion: @Composable () -> Unit = {
        LocalizedText("\u5207\u6362\u6295\u5f71\u4eea\uff1f")
    }

    internal val confirmTextButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u786e\u8ba4")
    }

    internal val cancelTextButton2: @Composable RowScope.() -> Unit = {
        LocalizedText("\u53d6\u6d88")
    }

    internal val powerOnQuestion: @Composable () -> Unit = {
        LocalizedText("\u5f00\u673a\uff1f")
    }

    /**
     * Differs from confirmTextButton only by this ARGB color, whose FF alpha makes the text fully
     * opaque.
     */
    internal val confirmTextButtonColored: @Composable RowScope.() -> Unit = {
        LocalizedText("\u786e\u8ba4", color = Color(0xFFB4232B))
    }

    internal val cancelTextButton3: @Composable RowScope.() -> Unit = {
        LocalizedText("\u53d6\u6d88")
    }

    internal val powerOffQuestion: @Composable () -> Unit = {
        LocalizedText("\u5173\u673a\uff1f")
    }

    internal val okTextButton: @Composable RowScope.() -> Unit = {
        LocalizedText("\u597d")
    }

    internal val noticeText: @Composable () -> Unit = {
        LocalizedText("\u63d0\u793a")
    }
}
