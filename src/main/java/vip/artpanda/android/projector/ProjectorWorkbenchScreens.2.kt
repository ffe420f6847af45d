package vip.artpanda.android.projector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

private val WorkbenchSecondary = Color(0xFF737373)

@Composable
fun ProjectorWorkbenchContent(
    state: WorkbenchUiState,
    actions: WorkbenchActions,
    modifier: Modifier = Modifier,
    menuExpanded: Boolean = false,
    onMenuExpanded: (Boolean) -> Unit = {},
) {
    val mode = state.projectionMode
    // Projection-mode controls stay locked while a connection is busy, the current mode is being
    // read, or a mode prompt or notice is already on screen.
    val interactiveMode = !state.busy && !mode.reading && !mode.presented
    Box(modifier = modifier.testTag("projector.workbench")) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFDEDEDE)),
            ) {
                // The card content receives the lock flag and the menu state so it can gate its
                // own controls.
                ProjectorWorkbenchContentLambda1(
                    state,
                    actions,
                    mode,
                    interactiveMode,
                    onMenuExpanded,
                    menuExpanded,
                )
            }
            if (state.showNotice) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A null title is shown as empty text rather than hiding the row.
                        LocalizedText(
                            state.noticeTitle.orEmpty(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // An empty detail string drops the second line entirely instead of leaving
                        // a blank gap.
                        if (state.noticeDetail.isNotEmpty()) {
                            LocalizedText(state.noticeDetail, fontSize = 12.sp, color = WorkbenchSecondary)
                        }
                    }
                    TextButton(
                        onClick = actions.notice,
                    ) {
                        // The same notice action is wired to both labels. Whether it cancels or
                        // retries is decided by the handler, not by this button.
                        LocalizedText(if (state.connecting) "取消" else "重试")
                    }
                }
            }
            // Enablement depends only on canProject. Being busy does not disable the button here,
            // so the spinner state is still clickable whenever canProject is true.
            Button(
                onClick = actions.primary,
                enabled = state.canProject,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF080808),
                ),
            ) {
                // The spinner takes the icon's place while busy. Other actions show no icon, but
                // the spacer below is still added.
                if (state.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else if (state.primaryAction == WorkbenchPrimaryAction.PROJECT) {
                    LocalizedIcon(
                        painterResource(R.drawable.v1_projector_project),
                        null,
                        Modifier.size(21.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Only the first matching branch shows, so shutdown beats power-on polling, which
                // beats a mode switch, which beats the generic connecting label. Reordering these
                // changes which status the user sees when several flags are set at once.
                LocalizedText(
                    when {
                        state.network.shuttingDown -> "正在关机"
                        state.bluetoothPolling -> "正在开机"
                        state.projectionMode.switching -> stringResource(R.string.workbench_projection_switching)
                        state.busy -> "正在连接…"
                        state.primaryAction == WorkbenchPrimaryAction.CONFIGURE_WIFI -> stringResource(R.string.workbench_connect_wifi)
                        state.primaryAction == WorkbenchPrimaryAction.CHECK_WIFI -> stringResource(R.string.workbench_wifi_reread)
                        state.primaryAction == WorkbenchPrimaryAction.PROJECT -> "投图"
                        else -> "连接设备"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Declared after the Column in the same Box, so it draws on top and matchParentSize covers
        // the whole workbench, the primary button included.
        if (state.deletingName != null) {
            // Overlay that swallows taps while a device is being deleted
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.White.copy(alpha = 0.94f))
                    .clickable {},
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    CircularProgressIndicator()
                    LocalizedText(
                        "正在删除设备",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // deletingName is known to be non-null inside this branch.
                    Text(state.deletingName, fontSize = 15.sp)
                    LocalizedText(
                        state.deleteProgress,
                        fontSize = 14.sp,
                        color = WorkbenchSecondary,
                    )
                }
            }
        }
    }

    // The notice dialog is reached only when there is no prompt, because the prompt branch yields
    // a non-null Unit. The two dialogs therefore never stack, and a pending confirmation hides any
    // failure notice.
    mode.prompt?.let { prompt ->
        val target = stringResource(
            if (prompt.target == ProjectorProjectionMode.SIDE) {
                R.string.workbench_projection_side
            } else {
                R.string.workbench_projection_front
            },
        )
        // The confirm action passes prompt.id so the handler can tell which prompt was answered,
        // not just that some confirmation happened.
        IosAlertDialog(
            onDismissRequest = actions.cancelProjectionMode,
            title = {
                Text(stringResource(R.string.workbench_projection_confirmation, target))
            },
            confirmButton = {
                TextButton(
                    onClick = { actions.confirmProjectionMode(prompt.id) },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("projector.projection-mode.confirm"),
                ) { Text(stringResource(R.string.workbench_projection_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = actions.cancelProjectionMode,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("projector.projection-mode.cancel"),
                ) {
                    Text(stringResource(R.string.workbench_projection_cancel))
                }
            },
        )
    } ?: mode.notice?.let { failure ->
        IosAlertDialog(
            onDismissRequest = actions.dismissProjectionModeNotice,
            title = { Text(stringResource(R.string.workbench_projection_failed_title)) },
            supportingText = {
                Text(
                    stringResource(
                        when (failure) {
                            // Any failure not listed here falls back to the generic
                            // connection-failed text.
                            ProjectionModeFailure.WIFI_REQUIRED ->
                                R.string.workbench_projection_wifi_required
                            ProjectionModeFailure.UNSUPPORTED ->
                                R.string.workbench_projection_unsupported
                            ProjectionModeFailure.INVALID_STATE ->
                                R.string.workbench_projection_invalid_state
                            ProjectionModeFailure.BUSY ->
                                R.string.workbench_projection_busy
                            ProjectionModeFailure.UNCONFIRMED ->
                                R.string.workbench_projection_unconfirmed
                            ProjectionModeFailure.TARGET_CHANGED ->
                                R.string.workbench_projection_target_changed
                            else -> R.string.workbench_projection_connection_failed
                        },
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = actions.refreshProjectionMode,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.workbench_projection_refresh)) }
            },
            dismissButton = {
                TextButton(
                    onClick = actions.dismissProjectionModeNotice,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.workbench_projection_close)) }
            },
        )
    }

}
