package vip.artpanda.android.inspiration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedString

/**
 * When active is false, every tap target on this screen is disabled. The bottomPadding value pads
 * both the sidebar scroll and the grid so their content clears anything drawn over the bottom
 * edge.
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
            // The "all" entry passes a null id and is selected when no group filter is set.
            // Choosing it clears the group filter.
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
                    // Refresh is blocked while a load is in flight to avoid overlapping reloads.
                    IconButton(actions.refresh, Modifier.size(32.dp).testTag("gallery.refresh"), enabled = active && !state.loading) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.refresh), tint = ArtpandaColors.text, modifier = Modifier.size(17.dp))
                    }
                }
                // The category row appears only when the current group has children. Its "all"
                // chip maps to a null categoryId, just as the group sidebar does.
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
                // Status rows span every column (maxLineSpan) so they sit above the two-column
                // item cells.
                if (state.offline) item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(stringResource(R.string.inspiration_offline_banner), color = ArtpandaColors.secondary, fontSize = 14.sp)
                }
                // Copied to a local so the null check still holds inside the item lambda.
                val failure = state.failure
                if (failure != null) item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.testTag("gallery.error"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        LocalizedText(failure, color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp)
                        TextButton(actions.retry, enabled = active && !state.loading, contentPadding = PaddingValues(0.dp)) {
                            Text(stringResource(R.string.retry))
                        }
                    }
                }
                // The full-width spinner replaces the content only while the first page loads.
                // Later pages keep the loaded items visible, and progress shows inside the
                // load-more button instead.
                if (state.loading && state.page == 0) item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    // The count row appears whenever the first-page spinner is not shown,
                    // including when the list is empty.
                    item(span = { GridItemSpan(maxLineSpan) }) { LocalizedText("找到 ${state.total} 幅素材", Modifier.testTag("gallery.count"), color = ArtpandaColors.secondary, fontSize = 12.sp, lineHeight = 16.sp) }
                    // The empty message is skipped when a failure is shown, so the error block and
                    // "nothing found" never appear together. Its wording depends on whether a
                    // search term is set.
                    if (state.items.isEmpty() && state.failure == null) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 160.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                LocalizedText(if (state.query.search.isEmpty()) "暂无已上架素材" else "没有找到相关素材", color = ArtpandaColors.secondary, fontSize = 15.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                    // Items are keyed by id, so ids must be unique within state.items, because the
                    // lazy grid rejects duplicate keys. Keying keeps each cell's state attached to
                    // its item when pages are appended.
                    itemsIndexed(
                        state.items,
                        { _, item -> item.id }
                    ) { index, item ->
                        InspirationCrea(item = item, index = index, items = state.items, total = state.total, modifier = Modifier.testTag("gallery.item-${item.id}"), active = active, preparingIdentity = preparingIdentity, downloading = downloading, actions = actions, content = artwork)
                    }
                    if (state.hasMore) item(span = { GridItemSpan(maxLineSpan) }) {
                        // Disabled while any load is running, so repeated taps cannot request the
                        // same next page twice.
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

@Composable
private fun GalleryGroup(title: String, id: String?, selected: Boolean, enabled: Boolean, onSelect: (String?) -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 51.dp).background(
            if (selected) Color.White else Color.Transparent
        ).clickable(enabled) { onSelect(id) }.padding(horizontal = 6.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // minLines = 2 gives one-line and two-line group names the same height, keeping the
        // sidebar rows aligned.
        Text(
            text = title,
            color = if (selected) ArtpandaColors.text else ArtpandaColors.secondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            minLines = 2
        )
    }
}

@Composable
private fun GalleryCategory(title: String, id: String?, selected: Boolean, enabled: Boolean, onSelect: (String?) -> Unit) {
    Box(
        Modifier.height(32.dp).clip(RoundedCornerShape(50)).background(
            if (selected) ArtpandaColors.text else Color(0xFFEEEFED)
        ).clickable(enabled) { onSelect(id) }.padding(horizontal = 15.dp),
        contentAlignment = Alignment.Center
    ) { Text(title, color = if (selected) Color.White else ArtpandaColors.text, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal) }
}
