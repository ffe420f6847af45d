package vip.artpanda.android.inspiration

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/*
 * This file holds part of the gallery screen's top-level code. It covers the
 * per-item menu state helpers and the artwork view that loads and shows one
 * gallery image, with a spinner while loading and a message on failure.
 */
private fun isMenuShown(menuShown: MutableState<Boolean>): Boolean = menuShown.value

private fun setMenuShown(menuShown: MutableState<Boolean>, shown: Boolean) {
    menuShown.value = shown
}

@Composable
fun InspirationArtwork(item: InspirationItem, scope: InspirationCacheScope, images: InspirationArtworkImages, active: Boolean) {
    // Loads only while active, and only when no image for this identity is shown yet.
    val state by produceState(GalleryImageState(), scope.owner, item.imageIdentity, active) {
        // Skips reloading while inactive or when this identity's image is already shown. The state
        // is remembered across key changes, so turning inactive keeps the last image on screen.
        if (!active || value.identity == item.imageIdentity && value.image != null) return@produceState
        // Resets to the spinner first so the previous item's image or failure message isn't shown
        // while the new image loads.
        value = GalleryImageState()
        value = try {
            val bitmap = images.image(item, scope, 520)
            GalleryImageState(image = bitmap, identity = item.imageIdentity)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // A failed state carries no identity, so the next run with active set loads the image
            // again.
            GalleryImageState(failed = true)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            // A loaded image wins over the failed flag; otherwise the spinner shows.
            state.image != null -> Image(
                bitmap = state.image!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            state.failed -> Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LocalizedIcon(
                    Icons.Outlined.Image,
                    contentDescription = null,
                    tint = ArtpandaColors.secondary,
                    modifier = Modifier.size(24.dp),
                )
                LocalizedText(
                    text = "暂时无法加载图片",
                    color = ArtpandaColors.secondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
            else -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = ArtpandaColors.secondary,
                strokeWidth = 2.dp,
            )
        }
    }
}

private fun hideMenuAndDownload(
    actions: InspirationGalleryActions,
    item: InspirationItem,
    menuShown: MutableState<Boolean>,
) {
    // The menu is closed before the download starts, so it stays closed even if the download
    // throws.
    setMenuShown(menuShown, false)
    actions.download(item)
}
