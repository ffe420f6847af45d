/*
 * Renders a preview card for one inspiration item, anchored to the bottom of a full-screen
 * container. The card holds a header with a title and a close control, a square cropped image, the
 * prompt, an attribution line, seed provenance and a full-width use button. The composable keeps
 * no state of its own: it only reports taps through onClose and onUse, and the caller decides what
 * follows. Both callbacks are gated by the same enabled flag.
 */
package vip.artpanda.android.inspiration

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.localizedSemantics

/** Shows an explicit per-artwork use action and a separate modal close path. */
@Composable
fun InspirationPreviewSheet(
    item: InspirationItem,
    image: Bitmap,
    selectsArtwork: Boolean,
    onClose: () -> Unit,
    onUse: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The navigation bar inset is reported in pixels, so the current density is needed to turn it
    // into dp for the padding below.
    val density = LocalDensity.current
    // Keep the sheet above the system navigation bar.
    val navigationBarPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // The container fills the whole screen so the card can be aligned to its bottom centre, and
    // the pane title lets accessibility services announce the sheet as a distinct pane.
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .localizedSemantics {
                paneTitle = "图片预览"
            }
            .testTag("gallery.preview"),
    ) {
        // Modifier order matters here. The page margins and inset padding come before widthIn, so
        // they sit outside the card. Clip, background and border then draw the rounded card, and
        // the last padding is inner spacing. On a 900dp-wide window the card is capped at 560dp
        // and centred by the BottomCenter alignment.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = GalleryMetrics.PageHorizontal,
                    end = GalleryMetrics.PageHorizontal,
                    bottom = navigationBarPadding,
                )
                .widthIn(max = 560.dp)
                .clip(GalleryMetrics.Shape)
                .background(GalleryColors.PromptBackground)
                .border(1.dp, GalleryColors.PromptBorder, GalleryMetrics.Shape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    InspirationGalleryCopy.previewTitle,
                    Modifier.weight(1f),
                    color = GalleryColors.ActionText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = LocalTextStyle.current,
                )
                // The 40dp box is the touch target and carries the spoken description itself, so
                // the icon inside passes a null description and is not announced twice. While
                // enabled is false, taps are ignored.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(GalleryMetrics.ButtonShape)
                        .clickable(enabled = enabled, onClick = onClose)
                        .semantics { contentDescription = InspirationGalleryCopy.closePreview },
                    contentAlignment = Alignment.Center,
                ) { Icon(imageVector = Icons.Outlined.Close, contentDescription = null, tint = PromptControlColors.ActionText) }
            }

            // aspectRatio(1f) makes the image area as tall as it is wide. For a 560dp card, the
            // 12dp inner padding on each side leaves a 536dp by 536dp square.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(GalleryMetrics.TileShape)
                    .background(GalleryColors.PromptElevated),
                contentAlignment = Alignment.Center,
            ) {
                // CenterCrop fills the square and trims the longer dimension, so a non-square
                // bitmap loses its edges rather than showing bars.
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.CenterCrop,
                )
            }

            // The prompt is capped at three lines with an ellipsis, which keeps the card's height
            // bounded however long the prompt is.
            Text(
                item.prompt,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                color = GalleryColors.ActionText,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                style = LocalTextStyle.current,
            )
            Text(InspirationGalleryCopy.attribution(item), color = GalleryColors.SecondaryText, fontSize = 13.sp, style = LocalTextStyle.current)
            // The second argument is the negation of selectsArtwork, so it is true exactly when
            // this sheet does not select artwork.
            InspirationSeedProvenance(item, !selectsArtwork)
            // onUse fires only while enabled is true. Because the close control shares the same
            // flag, neither action reaches the caller while the sheet is disabled.
            Button(
                onClick = onUse,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("gallery.useFromPreview"),
                shape = GalleryMetrics.ButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = GalleryColors.AccentWarm,
                    contentColor = PromptControlColors.ActionTextDark,
                ),
            ) {
                Text(InspirationGalleryCopy.useInspiration, fontWeight = FontWeight.SemiBold, style = LocalTextStyle.current)
            }
        }
    }
}
