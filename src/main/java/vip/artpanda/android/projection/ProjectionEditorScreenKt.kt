package vip.artpanda.android.projection

import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.annotation.DrawableRes
import vip.artpanda.android.ui.LocalizedIcon

// Corner labels: top-left, top-right, bottom-right, bottom-left.
val ProjectionCornerTitles = listOf("左上角", "右上角", "右下角", "左下角")

// Draws a localized icon at the given size, tinted with the current content colour by default.
@Composable
fun ProjectionGlyph(@DrawableRes icon: Int, size: Dp = 21.dp, tint: Color = LocalContentColor.current) {
    // A null content description makes accessibility services treat the glyph as decorative, so
    // any meaning must come from nearby text.
    LocalizedIcon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

/**
 * Packed ARGB values; the leading FF keeps each colour fully opaque.
 */
val ProjectionInk = Color(0xFF202020)
val ProjectionMuted = Color(0xFF737373)
val ProjectionAccent = Color(0xFFE2222D)
val ProjectionMatte = Color(0xFF202226)
