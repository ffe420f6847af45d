/*
 * Provides fixed composable content for the projector Wi‑Fi screens as top-level lambdas, so each
 * is created once and reused wherever a slot needs it. Most have a RowScope receiver and fit only
 * row-shaped slots. The two plain lambdas fit any composable slot. Labels go through
 * LocalizedText, and drawables go through WifiAsset with a resource id and a size.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText

/**
 * Shared composable lambda content used by the projector Wi-Fi screens.
 */
internal val selectOtherNetworkTextButtonContent: @Composable RowScope.() -> Unit = { LocalizedText(text = "选择其他网络") }
/**
 * A plain lambda rather than a RowScope one, so it can fill a slot that is not laid out as a row.
 */
internal val cannotSelectNetworkText: @Composable () -> Unit = { LocalizedText(text = "无法选择此网络") }
/**
 * Underlined 12sp text with no icon, styled like an inline link rather than a full button label.
 */
internal val recheckTextButtonContent: @Composable RowScope.() -> Unit = { LocalizedText(text = "重新检测", fontSize = 12.sp, textDecoration = TextDecoration.Underline) }
/**
 * Pairs a 17dp drawable with underlined 13sp text, with an 8dp gap between them in the row.
 */
internal val rescanButtonContent: @Composable RowScope.() -> Unit = { WifiAsset(R.drawable.v1_wifi_rescan, 17.dp); Spacer(Modifier.width(8.dp)); LocalizedText(text = "重新扫描", fontSize = 13.sp, textDecoration = TextDecoration.Underline) }
/**
 * Uses the same 17sp SemiBold style as the search button label, so these primary labels look
 * alike.
 */
internal val otherNetworkButtonContent: @Composable RowScope.() -> Unit = { LocalizedText(text = "其他网络", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
/**
 * Shares its 14sp Medium style with the network label below, so the two reselect labels match.
 */
internal val reselectProjectorButtonContent: @Composable RowScope.() -> Unit = { LocalizedText(text = "重新选择投影仪", fontSize = 14.sp, fontWeight = FontWeight.Medium) }
internal val reselectNetworkButtonContent: @Composable RowScope.() -> Unit = { LocalizedText(text = "重新选择网络", fontSize = 14.sp, fontWeight = FontWeight.Medium) }
// The settings chevron is turned around to point back.
internal val backButtonIcon: @Composable () -> Unit = { WifiAsset(R.drawable.v1_device_settings_chevron, 25.dp, contentDescription = "返回", modifier = Modifier.rotate(180f)) }
