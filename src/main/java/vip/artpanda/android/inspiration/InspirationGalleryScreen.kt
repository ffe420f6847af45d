/*
 * Draws a two-pane inspiration gallery: a scrolling group sidebar on the left, and on the right a
 * header, an optional category strip and a two-column grid of artwork cards, plus a modal preview
 * sheet for one artwork. All data arrives through InspirationGalleryState, and every tap, long
 * press and accessibility action is passed out through InspirationGalleryActions, so the screen
 * holds only small local UI state such as whether a card's save menu is open. The gallery does not
 * load images itself; the caller supplies each card's content through the artwork slot, and
 * InspirationArtwork fits that slot by loading a bitmap from InspirationArtworkImages and caching
 * the result per image identity. The active flag is threaded into every clickable element, so when
 * it is false the whole screen stays visible but ignores input.
 */
package vip.artpanda.android.inspiration

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedClearAndSetSemantics
import vip.artpanda.android.ui.localizedSemantics
import vip.artpanda.android.ui.localizedString

/**
 * Layout runs top to bottom on the right side: header row, category strip, then the grid;
 * bottomPadding is added both to the sidebar's bottom padding and to the grid's content padding so
 * the last rows can scroll clear of anything the caller overlays.
 */
@Composable
fun InspirationGalleryScreen(
    state: InspirationGalleryState,
    actions: InspirationGalleryActions,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    preparingIdentity: String? = null,
    downloading: Boolean = false,
    bottomPadding: Dp = 0.dp,
    artwork: @Composable (InspirationItem) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .testTag("gallery.page")
    ) {
        Column(
            Modifier
                .width(88.dp)
                .fillMaxHeight()
                .background(Color(0xFFF6F6F6))
                .verticalScroll(rememberScrollState())
                .padding(top = 7.dp, bottom = bottomPadding)
                .testTag("gallery.sidebar")
        ) {
            // The leading entry passes a null id, so it counts as selected exactly when the query
            // has no group filter, and choosing it clears the filter.
            GalleryGroup(localizedString("全部"), null, state.query.groupId == null, active, actions.group)
            state.groups.forEach { GalleryGroup(it.name, it.id, state.query.groupId == it.id, active, actions.group) }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 12.dp, end = 16.dp)) {
            Column(
                Modifier.padding(top = 15.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    LocalizedText("官方精选", modifier = Modifier.weight(1f), color = ArtpandaColors.secondary, fontSize = 12.sp, lineHeight = 16.sp)
                    // Refresh is blocked while a load is running as well as when the screen is
                    // inactive, which prevents overlapping refreshes.
                    IconButton(actions.refresh, Modifier.size(32.dp).testTag("gallery.refresh"), enabled = active && !state.loading, content = ComposableSingletons_InspirationGalleryScreenKt.refreshIcon)
                }
                // The category strip is dropped entirely when the current group has no children,
                // rather than showing a lone entry for all categories.
                if (state.children.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        GalleryCategory(localizedString("全部"), null, state.query.categoryId == null, active, actions.category)
                        state.children.forEach { GalleryCategory(it.name, it.id, state.query.categoryId == it.id, active, actions.category) }
                    }
                }
            }
            LazyVerticalGrid(
                GridCells.Fixed(2),
                modifier = Modifier.weight(1f).testTag("gallery.grid"),
                contentPadding = PaddingValues(bottom = 24.dp + bottomPadding),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The offline notice and the failure row below are added before the loading check,
                // so they stay visible during a first-page load too.
                if (state.offline) item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletons_InspirationGalleryScreenKt.offlineNotice)
                val failure = state.failure
                if (failure != null) item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.testTag("gallery.error"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        LocalizedText(failure, color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp)
                        TextButton(actions.retry, enabled = active && !state.loading, contentPadding = PaddingValues(0.dp), content = ComposableSingletons_InspirationGalleryScreenKt.retryButtonLabel)
                    }
                }
                // A full-width spinner replaces the whole result area only while the first page
                // (page 0) is loading; loading a later page keeps the existing items on screen and
                // shows progress in the load-more button instead.
                if (state.loading && state.page == 0) item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletons_InspirationGalleryScreenKt.loadingItem) else {
                    item(span = { GridItemSpan(maxLineSpan) }) { LocalizedText("找到 ${state.total} 幅素材", Modifier.testTag("gallery.count"), color = ArtpandaColors.secondary, fontSize = 12.sp, lineHeight = 16.sp) }
                    // The empty message is skipped when a failure is present, because the error
                    // row above already explains why nothing is listed.
                    if (state.items.isEmpty() && state.failure == null) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 160.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The empty message depends on whether a search term is set, so an
                                // unfiltered empty catalogue and a search with no hits read
                                // differently.
                                LocalizedText(if (state.query.search.isEmpty()) "暂无已上架素材" else "没有找到相关素材", color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                    // Items are keyed by id, so the grid keeps each card's remembered state, such
                    // as an open menu, across reordering; lazy grids require these keys to be
                    // unique, so duplicate ids in state.items would fail here.
                    itemsIndexed(
                        state.items,
                        { _, item -> item.id }
                    ) { index, item ->
                        GalleryItem(item, actions, active, preparingIdentity == item.imageIdentity, downloading, Modifier.testTag("gallery.item-${item.id}")) { artwork(item) }
                    }
                    // The load-more row only exists while hasMore is true; it is disabled during
                    // either kind of load, so a second tap cannot request the same page twice.
                    if (state.hasMore) item(span = { GridItemSpan(maxLineSpan) }) {
                        TextButton(actions.more, Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("gallery.load-more"), enabled = active && !state.loading && !state.loadingMore) {
                            if (state.loadingMore) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                            }
                            LocalizedText("加载更多")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One sidebar entry: a full-width cell with no ripple, a white background and a short black bar on
 * its leading edge marking the selection, with selected exposed to accessibility services.
 */
@Composable
private fun GalleryGroup(
    title: String,
    id: String?,
    selected: Boolean,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = { onSelect(id) },
            )
            .localizedSemantics { this.selected = selected }
            .testTag("gallery.group.${id ?: "all"}"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 5.dp),
            color = if (selected) ArtpandaColors.text else ArtpandaColors.secondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(width = 3.dp, height = 20.dp)
                    .background(Color.Black, CircleShape),
            )
        }
    }
}

/**
 * One pill in the category strip; it behaves like GalleryGroup but shows the selection by
 * inverting to white text on black, and is limited to a single line.
 */
@Composable
private fun GalleryCategory(
    title: String,
    id: String?,
    selected: Boolean,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    Text(
        title,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) Color.Black else Color(0xFFF2F2F2))
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = { onSelect(id) },
            )
            .localizedSemantics { this.selected = selected }
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag("gallery.category.${id ?: "all"}"),
        color = if (selected) Color.White else ArtpandaColors.text,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        maxLines = 1,
    )
}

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
    // Keyed on the image identity, so if the card is reused for a different image the menu starts
    // closed again instead of carrying over.
    val menu = remember(item.imageIdentity) { mutableStateOf(false) }
    Column(
        modifier
            .testTag("gallery.${item.id}")
            .combinedClickable(enabled = active && !preparing, onLongClick = { setMenuShown(menu, true) }) { actions.preview(item) }
            .localizedSemantics {
                role = Role.Button
                stateDescription = "长按可下载到相册"
                // Screen-reader users get the download as a custom action in place of the
                // long-press menu; it is offered only while active and no download is running, and
                // it returns true to report the action as handled.
                customActions = if (active && !downloading) listOf(CustomAccessibilityAction("下载到相册") { actions.download(item); true }) else emptyList()
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color.Black.copy(alpha = .09f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            artwork()
            // The small spinner sits in the top-end corner over the artwork, so the card stays
            // visible while its image is prepared.
            if (preparing) Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .background(Color.White, CircleShape)
                    .padding(10.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ArtpandaColors.secondary, strokeWidth = 2.dp)
            }
            // The menu is declared inside the image box, so it opens anchored to the artwork
            // rather than to the title text.
            DropdownMenu(expanded = isMenuShown(menu), onDismissRequest = { setMenuShown(menu, false) }) {
                DropdownMenuItem(
                    text = { LocalizedText(if (downloading) "正在保存…" else "下载到相册") },
                    leadingIcon = ComposableSingletons_InspirationGalleryScreenKt.downloadIcon,
                    enabled = active && !downloading,
                    onClick = { hideMenuAndDownload(actions, item, menu) },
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

/**
 * Holds the loaded bitmap together with the identity it was loaded for, so a later pass can tell
 * whether the shown image still matches the item; failed is set only when loading threw.
 */
private data class GalleryImageState(
    val image: Bitmap? = null,
    val identity: String = "",
    val failed: Boolean = false,
)

/**
 * Reads and writes of the menu flag go through these two helpers, and every open or close in this
 * file uses them.
 */
private fun isMenuShown(menuShown: MutableState<Boolean>): Boolean = menuShown.value

private fun setMenuShown(menuShown: MutableState<Boolean>, shown: Boolean) {
    menuShown.value = shown
}

/**
 * Fills a gallery card with an image from images.image, keyed by the cache owner, the image
 * identity and the active flag, and shows a spinner while loading and an icon with a message on
 * failure.
 */
@Composable
fun InspirationArtwork(item: InspirationItem, scope: InspirationCacheScope, images: InspirationArtworkImages, active: Boolean) {
    // Loads only while active, and only when no image for this identity is shown yet.
    val state by produceState(GalleryImageState(), scope.owner, item.imageIdentity, active) {
        // produceState restarts its block whenever one of the keys changes, but the state it
        // returns is not reset by them; returning early keeps the current picture, so toggling
        // active off and on with a matching image already loaded does not reload it.
        if (!active || value.identity == item.imageIdentity && value.image != null) return@produceState
        // Clearing first shows the spinner instead of the previous item's bitmap while the new one
        // loads.
        value = GalleryImageState()
        value = try {
            val bitmap = images.image(item, scope, 520)
            GalleryImageState(image = bitmap, identity = item.imageIdentity)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // A failed state carries no identity or image, so the next restart of the block, for
            // example when active changes, tries the load again.
            GalleryImageState(failed = true)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            // state is read through a delegate, so the null check does not smart-cast and the
            // non-null assertion is needed.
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

/**
 * The menu is closed before the download starts, so the card does not keep showing the menu while
 * the saving state takes over.
 */
private fun hideMenuAndDownload(
    actions: InspirationGalleryActions,
    item: InspirationItem,
    menuShown: MutableState<Boolean>,
) {
    setMenuShown(menuShown, false)
    actions.download(item)
}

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
    // Converting the inset needs the current density, since WindowInsets reports the bottom edge
    // in pixels.
    val density = LocalDensity.current
    // Keep the sheet above the system navigation bar.
    val navigationBarPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .localizedSemantics {
                // The pane title lets accessibility services announce the preview when it appears.
                paneTitle = "图片预览"
            }
            .testTag("gallery.preview"),
    ) {
        // Arguments are passed in the content function's own parameter order, which differs from
        // this function's, so they are matched by position and must be kept in step if either
        // signature changes.
        inspirationPreviewSheetContent(onClose, navigationBarPadding, onUse, enabled, image, item, selectsArtwork)
    }
}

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
    // The backdrop is drawn first, so the sheet lays over it and only taps outside the sheet reach
    // it; its semantics are cleared so screen readers skip it and use the close button instead.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.34f)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose).localizedClearAndSetSemantics {})
    // The sheet takes a fixed fraction of the height available to the BoxWithConstraints, so it
    // scales with the window rather than with the image.
    val sheetHeight = maxHeight * 0.69014084f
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
        // The close button sits alone in an end-aligned row at the top of the sheet, giving a way
        // to dismiss the sheet that does not depend on tapping the backdrop.
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(top = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(44.dp).testTag("gallery.detail.close"),
                content = ComposableSingletons_InspirationGalleryScreenKt.closePreviewIcon,
            )
        }
        // This column takes all the height left between the close row and the use button, so the
        // button is never pushed off the sheet by a tall image.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image takes whatever height the title block leaves and is fitted and aligned to
            // the bottom, so any spare space ends up above the picture rather than between it and
            // the title.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = item.title,
                contentScale = ContentScale.Fit,
                alignment = Alignment.BottomCenter,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("gallery.detail.image"),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(item.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 24.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Group and category names are joined on one line and truncated, keeping the text
                // block a fixed height so the image keeps its space.
                Text("${item.groupName} · ${item.categoryName}", color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            }
        }
        // When disabled the button keeps white text on a half-transparent black, so the label
        // stays readable; selectsArtwork only switches the label, and onUse is called the same way
        // in both cases.
        Button(
            onClick = onUse,
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF080808), disabledContainerColor = Color(0xFF080808).copy(alpha = 0.45f), disabledContentColor = Color.White),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).heightIn(min = 50.dp).testTag("gallery.detail.use"),
        ) { LocalizedText(if (selectsArtwork) "选择这张图片" else "使用这幅素材投图", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp) }
    }
}
