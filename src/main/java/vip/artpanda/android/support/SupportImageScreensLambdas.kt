/*
 * Holds Compose content for the support image screens as lambdas stored in static JVM fields, each
 * built once when the object loads and shared by every caller: a row-scoped retry label in the
 * support ink color and a white close icon.
 */
package vip.artpanda.android.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import vip.artpanda.android.R

internal object SupportImageScreensLambdas {
  @JvmField
  val imageLoadRetryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.support_image_load_retry), color = SupportInk)
  }

  @JvmField
  val whiteCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.support_close), tint = Color.White)
  }
}
