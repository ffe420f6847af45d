/*
 * Hosts the main tab screens in a horizontal pager with a floating bottom dock, and keeps the
 * pager position in step with the caller-owned selected tab in both directions. A new `selected`
 * value scrolls the pager. A finished user swipe reports its page through `onSelected`, and dock
 * taps call `onSelected` directly. While a modal is visible or the keyboard is open, the dock is
 * hidden, swiping is disabled and the bottom padding given to content drops to zero. Page indexes
 * equal `MainTab` ordinals throughout.
 */
package vip.artpanda.android.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.flow.drop
import vip.artpanda.android.R

/**
 * The caller owns the selected tab and must feed each `onSelected` result back as `selected`.
 * `content` is composed once per page with that page's tab and the bottom padding it should
 * reserve for the dock.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppNavigation(
    selected: MainTab,
    onSelected: (MainTab) -> Unit,
    modalVisible: Boolean = false,
    content: @Composable (MainTab, Dp) -> Unit,
) {
    val pagerState = rememberPagerState(
        initialPage = selected.ordinal,
        pageCount = { MainTab.entries.size },
    )
    // Stays true while a change of `selected` is scrolling the pager, so the swipe collector does
    // not report pages that pass by or settle during that scroll.
    var syncingTarget by remember { mutableStateOf(false) }
    // The collector below is launched once, so it reads the latest tab and callback through these
    // holders rather than through values captured at launch.
    val selectedState = rememberUpdatedState(selected)
    val selectionState = rememberUpdatedState(onSelected)
    val keyboardVisible = WindowInsets.isImeVisible
    val chromeVisible = !modalVisible && !keyboardVisible
    // Brings the dock's total distance from the bottom edge up to at least 16dp. With a 10dp
    // navigation bar this gives 6dp, so the total is 16dp. With a 24dp bar, 16 - 24 is clamped to
    // 0 and the total is 24dp.
    val bottomInsetPadding = (16.dp - WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()).coerceAtLeast(0.dp)
    // Covers the dock height plus the extra gap, but not the navigation bar inset itself.
    val bottomSafeArea = if (chromeVisible) 78.dp + bottomInsetPadding else 0.dp

    // Restarts on each new `selected` and cancels any scroll still running. The `finally` block
    // clears the flag even when a scroll is cancelled that way.
    LaunchedEffect(selected) {
        if (pagerState.currentPage != selected.ordinal) {
            syncingTarget = true
            try {
                // When system animations are turned off, the pager jumps to the page instead of
                // animating.
                if (ValueAnimator.areAnimatorsEnabled()) pagerState.animateScrollToPage(selected.ordinal)
                else pagerState.scrollToPage(selected.ordinal)
            } finally {
                syncingTarget = false
            }
        }
    }

    // Reports user swipes back to the caller; skips the initial emission and programmatic scrolls.
    LaunchedEffect(pagerState) {
        // `drop(1)` skips the value present at collection start. A tab is reported only once
        // scrolling has stopped, no programmatic sync is running and the settled page differs from
        // the current selection, so echoes of `selected` are never sent back.
        snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
            .drop(1)
            .collect { (isScrolling, page) ->
                if (!isScrolling && !syncingTarget && selectedState.value.ordinal != page)
                    selectionState.value(MainTab.entries[page])
            }
    }

    // The dock is drawn over the pager, so pages must reserve `bottomSafeArea` themselves.
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // Keeps one neighbouring page composed on each side. Keying pages by tab name ties each
        // page's state to its tab.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().testTag("navigation.main-pages"),
            beyondViewportPageCount = 1,
            userScrollEnabled = !modalVisible && !keyboardVisible,
            key = { MainTab.entries[it].name },
        ) { page ->
            content(MainTab.entries[page], bottomSafeArea)
        }
        // Uses the same condition that sets `bottomSafeArea` to zero, so the padding and the dock
        // appear together.
        if (chromeVisible) {
            MainDock(
                selected = selected,
                onSelected = onSelected,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = bottomInsetPadding),
            )
        }
    }
}

/**
 * The row of tab buttons. It only reports taps, and the caller decides the selection.
 */
@Composable
fun MainDock(selected: MainTab, onSelected: (MainTab) -> Unit, modifier: Modifier = Modifier) {
    val focusManager = LocalFocusManager.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White)
            .border(1.dp, Color(0xFFE4E4E4), RoundedCornerShape(50))
            .selectableGroup()
            .testTag("navigation.bottom-bar"),
    ) {
        MainTab.entries.forEach { tab ->
            val interactionSource = remember { MutableInteractionSource() }
            // Re-created only when its inputs change. Tapping the tab that is already selected
            // does nothing. Otherwise focus is cleared first, which lets a focused text field give
            // up the keyboard before the tab switches.
            val onClick = remember(tab, selected, focusManager, onSelected) {
                {
                    if (tab != selected) {
                        focusManager.clearFocus()
                        onSelected(tab)
                    }
                }
            }
            // A locale-independent lowercase name used to build stable test tags.
            val identifier = tab.name.lowercase(Locale.ROOT)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 62.dp)
                    .selectable(
                        selected = selected == tab,
                        onClick = onClick,
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                    )
                    .testTag("navigation.tab.$identifier"),
                verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 29dp height keeps the labels aligned even though the icons differ in
                // size.
                Box(Modifier.height(29.dp).testTag("navigation.icon.$identifier"), contentAlignment = Alignment.Center) {
                    // The projector tab shows a full-colour image that is dimmed to 55% when not
                    // selected, while the other tabs use tinted icons.
                    if (tab == MainTab.PROJECTOR)
                        Image(
                            painter = painterResource(R.drawable.v1_discovery_projector),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp, 29.dp).clip(RoundedCornerShape(0.dp)).alpha(if (tab == selected) 1f else 0.55f),
                            contentScale = ContentScale.Crop,
                        )
                    else LocalizedIcon(
                        painter = painterResource(if (tab == MainTab.WORKS) R.drawable.v1_tab_works else R.drawable.v1_tab_my),
                        contentDescription = null,
                        modifier = Modifier.size(if (tab == MainTab.WORKS) 27.dp else 28.dp),
                        tint = if (selected == tab) ArtpandaColors.text else ArtpandaColors.secondary,
                    )
                }
                // The label's colour and weight change with selection in the same way as the
                // tinted icons.
                LocalizedText(
                    text = tab.title,
                    modifier = Modifier.testTag("navigation.label.$identifier"),
                    color = if (selected == tab) ArtpandaColors.text else ArtpandaColors.secondary,
                    fontSize = 11.sp,
                    fontWeight = if (selected == tab) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
