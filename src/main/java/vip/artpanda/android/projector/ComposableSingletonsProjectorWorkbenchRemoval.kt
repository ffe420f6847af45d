/*
 * Keeps five composable text lambdas in one object, each created once and handed out through a
 * read-only getter, so every read returns the same lambda instance.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText

internal object ComposableSingletonsProjectorWorkbenchRemoval {
    /**
     * Only this lambda takes its text from a string resource; the other four pass literal text to
     * LocalizedText.
     */
    private val deleteConfirmationTextLambda: @Composable () -> Unit = {
        LocalizedText(stringResource(R.string.workbench_delete_confirmation))
    }

    /**
     * The RowScope receiver lets this lambda and the other two like it fill a Row-scoped content
     * slot.
     */
    private val deleteDeviceButtonLambda: @Composable RowScope.() -> Unit = {
        LocalizedText("删除设备", color = Color(0xFFB4232B))
    }

    private val okButtonLambda: @Composable RowScope.() -> Unit = {
        LocalizedText("好")
    }

    private val cannotDeleteDeviceTextLambda: @Composable () -> Unit = {
        LocalizedText("无法删除设备")
    }

    private val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }

    /**
     * Each getter returns its stored private lambda, so repeated reads yield the same instance.
     */
    val deleteDeviceButton: @Composable RowScope.() -> Unit get() = deleteDeviceButtonLambda
    val cancelButton: @Composable RowScope.() -> Unit get() = cancelButtonLambda
    val deleteConfirmationText: @Composable () -> Unit get() = deleteConfirmationTextLambda
    val okButton: @Composable RowScope.() -> Unit get() = okButtonLambda
    val cannotDeleteDeviceText: @Composable () -> Unit get() = cannotDeleteDeviceTextLambda
}
