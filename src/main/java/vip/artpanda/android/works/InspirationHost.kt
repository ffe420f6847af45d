/*
 * Groups the flags, search text, callbacks and bottom padding (default zero) that a host hands to
 * the inspiration view.
 */
package vip.artpanda.android.works

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class InspirationHost(
    val active: Boolean,
    val search: String,
    val selectsArtwork: Boolean,
    val canUse: () -> Boolean,
    val onProject: (ProjectItem) -> Unit,
    val onOpenPreview: () -> Unit,
    val onBlocksNavigation: (Boolean) -> Unit,
    val bottomPadding: Dp = 0.dp,
)
