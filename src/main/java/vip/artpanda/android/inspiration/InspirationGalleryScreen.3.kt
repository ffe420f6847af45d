package vip.artpanda.android.inspiration

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

// Long press opens a menu for saving the image; the menu resets when the image changes.
@Composable
private fun GalleryItem(
    item: InspirationItem,
    actions: InspirationGalleryActions,
    active: Boolean,
    preparing: Boolean,
    downloading: Boolean,
    modifier: Modifier = Modifier,
    artwork: @Composable () -> Unit,
) {
    val menu = remember(item.imageIdentity) { mutableStateOf(false) }
    // Clicks are off while inactive or preparing, so neither the preview nor the long-press menu
    // can start then.
    Column(
        modifier
            .testTag("gallery.${item.id}")
            .combinedClickable(enabled = active && !preparing, onLongClick = { menu.value = true }) { actions.preview(item) }
            .localizedSemantics {
                role = Role.Button
                stateDescription = "长按可下载到相册"
                // Screen-reader users get the download as a custom action instead of the
                // long-press menu. It is withheld while inactive or already downloading, and
                // returns true to report the action handled.
                customActions = if (active && !downloading) listOf(CustomAccessibilityAction("下载到相册") { actions.download(item); true }) else emptyList()
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The tile is square, and the clip comes before the background so the white fill follows
        // the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color.Black.copy(alpha = .09f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Artwork is drawn first so the progress badge below sits over its top-end corner.
            artwork()
            if (preparing) Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .background(Color.White, CircleShape)
                    .padding(10.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ArtpandaColors.secondary, strokeWidth = 2.dp)
            }
            // Placed inside the tile Box so the popup anchors to the artwork rather than the whole
            // column.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // The entry stays visible during a download, showing the saving label but
                // disabled. Clicking it closes the menu before the download starts.
                DropdownMenuItem(
                    text = { LocalizedText(if (downloading) "正在保存…" else "下载到相册") },
                    leadingIcon = { Text("↓") },
                    enabled = active && !downloading,
                    onClick = {
                        menu.value = false
                        actions.download(item)
                    },
                )
            }
        }
        Text(
            item.title,
            fontSize = 15.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            item.categoryName,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            color = ArtpandaColors.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
