/*
 * Holds composable content lambdas for the projector workbench screens. Each is created once when
 * the object initializes, and the same instance is returned on every read. Seven have a RowScope
 * receiver, matching a row content slot, and each of those shows one label. The other three are a
 * plain title, a label that takes a String, and an icon.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

internal object `ComposableSingletons$ProjectorWorkbenchScreensKt` {
  /**
   * 12 sp label read from a string resource, so its text comes from the app resources.
   */
  internal val `lambda$-37427508`: @Composable RowScope.() -> Unit =
      {
        LocalizedText(
            text = stringResource(R.string.workbench_wifi_reread),
            fontSize = 12.sp,
        )
      }

  /**
   * Literal label passed straight to LocalizedText, at 17 sp semibold.
   */
  internal val `lambda$2071634997`: @Composable RowScope.() -> Unit =
      {
        LocalizedText("删除设备", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
      }

  /**
   * Uses plain Text, not LocalizedText, for the confirm-action resource.
   */
  internal val `lambda$-1744274702`: @Composable RowScope.() -> Unit =
      {
        Text(
            stringResource(R.string.workbench_projection_confirm_action),
            fontWeight = FontWeight.SemiBold,
        )
      }

  internal val `lambda$555389872`: @Composable RowScope.() -> Unit =
      {
        LocalizedText("取消")
      }

  internal val `lambda$502306601`: @Composable RowScope.() -> Unit =
      {
        Text(
            stringResource(R.string.workbench_projection_reread),
            fontWeight = FontWeight.SemiBold,
        )
      }

  /**
   * Same content as the earlier cancel label, but a separate instance.
   */
  internal val `lambda$-1428195225`: @Composable RowScope.() -> Unit =
      {
        LocalizedText("取消")
      }

  internal val `lambda$486645347`: @Composable () -> Unit =
      {
        Text(stringResource(R.string.workbench_projection_notice_title))
      }

  /**
   * The caller supplies the text, and only the 13 sp medium style is fixed here.
   */
  internal val `lambda$1078637969`: @Composable (String) -> Unit =
      { label: String ->
        Text(text = label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
      }

  /**
   * Icon at 23 dp, tinted with WorkbenchText, with a literal content description.
   */
  internal val `lambda$-1806949350`: @Composable () -> Unit =
      {
        LocalizedIcon(
            painter = painterResource(R.drawable.v1_device_settings_close),
            contentDescription = "关闭设备设置",
            modifier = Modifier.size(23.dp),
            tint = WorkbenchText,
        )
      }

  /**
   * Same 17 sp semibold style as the delete-device label.
   */
  internal val `lambda$-96559604`: @Composable RowScope.() -> Unit =
      {
        LocalizedText("断开连接", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
      }
}
