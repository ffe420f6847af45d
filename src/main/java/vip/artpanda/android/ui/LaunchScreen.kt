/*
 * Draws a white full-screen launch layout with a logo near the top and an artwork image that
 * fades, grows and rises into place. One Animatable drives the artwork: a LaunchedEffect either
 * snaps it to 1 or animates it up from 0, and the graphicsLayer block reads its value on each
 * frame. Both images are sized from the available width and placed by absolute offsets computed
 * from the constraints.
 */
package vip.artpanda.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import vip.artpanda.android.R

@Composable
fun LaunchScreen(reduceMotion: Boolean = false, animate: Boolean = true) {
  // Starting at 1 when motion is reduced or animation is off means the first frame already shows
  // the artwork fully, with no flash at 0.
  val appearance = remember { Animatable(if (reduceMotion || !animate) 1f else 0f) }
  // Keyed on both flags, so changing either one restarts the effect.
  LaunchedEffect(reduceMotion, animate) {
    if (reduceMotion || !animate) appearance.snapTo(1f)
    else {
      // An 80 ms pause plus the 580 ms tween means the artwork is fully shown about 660 ms after
      // launch.
      delay(80)
      appearance.animateTo(1f, tween(580, easing = LinearOutSlowInEasing))
    }
  }
  BoxWithConstraints(Modifier.fillMaxSize().background(Color.White).testTag("launch")) {
    // On a 360 dp wide screen, 0.46 × 360 = 165.6 dp, which is under the 190 dp cap, so the logo
    // is 165.6 dp wide.
    val logoWidth = minOf(190.dp, maxWidth * 0.46f)
    val logoHeightRatio = 0.31215242f
    val logoHeight = logoWidth * logoHeightRatio
    // At 360 dp, 0.94 × 360 = 338.4 dp; the 390 dp cap applies only from about 415 dp of width.
    val artworkSize = minOf(390.dp, maxWidth * 0.94f)

    // The logo's centre sits at 19% of the height, so half its height is subtracted to get its top
    // edge.
    Image(
      painter = painterResource(R.drawable.artpanda_logo),
      contentDescription = "Artpanda",
      modifier =
        Modifier.offset(x = (maxWidth - logoWidth) / 2, y = maxHeight * 0.19f - logoHeight / 2)
          .size(logoWidth, logoHeight)
          .testTag("launch.logo"),
      contentScale = ContentScale.Fit,
    )

    Image(
      painter = painterResource(R.drawable.launch_drawing_hero),
      contentDescription = localizedString("红色铅笔与熊猫绘画"),
      modifier =
        Modifier.offset(x = (maxWidth - artworkSize) / 2, y = maxHeight * 0.56f - artworkSize / 2)
          .size(artworkSize)
          .graphicsLayer {
            // At value 0 the artwork is transparent, scaled to 0.965 and shifted 16 dp down; at 1
            // it is opaque, full size and unshifted.
            alpha = appearance.value
            val scale = 0.965f + appearance.value * 0.035f
            scaleX = scale
            scaleY = scale
            translationY = 16.dp.toPx() * (1f - appearance.value)
          }
          .testTag("launch.artwork"),
      contentScale = ContentScale.Fit,
    )
  }
}
