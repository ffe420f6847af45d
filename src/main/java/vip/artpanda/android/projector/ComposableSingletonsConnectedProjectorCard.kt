package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import vip.artpanda.android.ui.LocalizedText

/**
 * Kept as one stored instance, so every recomposition passes the same lambda object instead of a
 * new one.
 */
object `ComposableSingletons$ConnectedProjectorCardKt` {
    // Label of the "reload" text button on the connected projector card
    internal val `lambda$-1790450315`: @Composable RowScope.() -> Unit = {
        LocalizedText("重新读取", fontSize = 12.sp)
    }
}
