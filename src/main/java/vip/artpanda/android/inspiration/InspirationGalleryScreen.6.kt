package vip.artpanda.android.inspiration

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedClearAndSetSemantics

// Dimmed backdrop that closes the preview on tap, with the preview sheet anchored to the bottom.
@Composable
private fun BoxWithConstraintsScope.inspirationPreviewSheetContent(
    onClose: () -> Unit,
    bottomInset: Dp,
    onUse: () -> Unit,
    enabled: Boolean,
    image: Bitmap,
    item: InspirationItem,
    selectsArtwork: Boolean,
) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.34f)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose).localizedClearAndSetSemantics {})
    // Sheet height is a fixed fraction of the available height, e.g. 710dp of space gives a 490dp
    // sheet.
    val sheetHeight = maxHeight * 0.69014084f
    // Declared first so the sheet draws above it. Semantics are cleared so screen readers skip the
    // backdrop; the close button is the accessible way to dismiss.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(sheetHeight)
            .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
            .background(Color.White)
            .padding(bottom = bottomInset.coerceAtMost((sheetHeight - 180.dp).coerceAtLeast(0.dp))),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(top = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(44.dp).testTag("gallery.detail.close"),
            ) { Text("×", fontSize = 28.sp, color = ArtpandaColors.textTeal) }
        }
        // Weight lets this block take whatever height the close row and the button leave, so the
        // button stays pinned at the bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image takes the space left after the title lines and sits at the bottom, so it
            // stays against the title.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = item.title,
                contentScale = ContentScale.Fit,
                alignment = Alignment.BottomCenter,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("gallery.detail.image"),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(item.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 24.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${item.groupName} · ${item.categoryName}", color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            }
        }
        // When disabled, the container is only dimmed and the label stays white, so it still reads
        // on the dark fill.
        Button(
            onClick = onUse,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF080808), disabledContainerColor = Color(0xFF080808).copy(alpha = 0.45f), disabledContentColor = Color.White),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).heightIn(min = 50.dp).testTag("gallery.detail.use"),
        ) { LocalizedText(if (selectsArtwork) "选择这张图片" else "使用这幅素材投图", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp) }
    }
}
