/*
 * Holds prebuilt composable content for the projector search screens as top-level lambdas, so each
 * is created once and reused rather than rebuilt at every call site. The two RowScope lambdas can
 * only be invoked inside a row, where their Spacer widths set the gap between icon and label. The
 * plain lambda fits any composable slot.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/**
 * Shared composable lambda content used by the projector search screens.
 */
internal val searchDeviceButtonContent: @Composable RowScope.() -> Unit = { LocalizedIcon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(17.dp)); Spacer(Modifier.width(12.dp)); LocalizedText(text = "搜索设备", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
/**
 * Unlike the row contents, this icon has a content description because no text sits beside it to
 * name the action. Its size and tint are fixed rather than taken from a theme.
 */
internal val chevronLeftIcon: @Composable () -> Unit = { LocalizedIcon(Icons.Outlined.ChevronLeft, contentDescription = "返回设备列表", modifier = Modifier.size(24.dp), tint = Color(0xFF151515)) }
/**
 * Icon and text share one tint so they read as a single muted control. The 14dp icon and 3dp gap
 * are scaled to the 12sp label, smaller than the search button above.
 */
internal val retryTextButtonContent: @Composable RowScope.() -> Unit = { LocalizedIcon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF737373)); Spacer(Modifier.width(3.dp)); LocalizedText("重新搜索", color = Color(0xFF737373), fontSize = 12.sp) }
