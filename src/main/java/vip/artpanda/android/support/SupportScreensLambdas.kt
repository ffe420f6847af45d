/*
 * Holds Compose content for the support screens as lambdas in static JVM fields, each built once
 * when the object loads and shared by callers: close and remove-image icons at fixed sizes, and a
 * row-scoped retry label, with text and icon descriptions taken from string resources.
 */
package vip.artpanda.android.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import vip.artpanda.android.R

internal object SupportScreensLambdas {
  @JvmField
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.support_close),
        Modifier.size(23.dp), tint = SupportInk)
  }

  /**
   * No tint is passed, so this icon takes Icon's default tint from the surrounding content color.
   */
  @JvmField
  val removeImageIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.support_image_remove),
        Modifier.size(20.dp))
  }

  @JvmField
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.support_retry), color = SupportInk)
  }
}
