/*
 * Shows the workbench's modal confirmations: a custom dialog for connecting to a device, and alert
 * dialogs for switching, powering on, powering off and reporting an error. WorkbenchActionDialogs
 * reads the interaction and power state and shows at most one dialog, picked by a fixed priority.
 * Each confirm button sends the pending prompt's id to its callback. Cancel and dismiss go to a
 * callback meant to clear that state. No state is kept here, so a dialog only closes or changes
 * when the caller updates the state it passes back in.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

/**
 * Builds its own Dialog instead of IosAlertDialog. Tapping outside does not close it, but a back
 * press still calls onCancel through onDismissRequest. usePlatformDefaultWidth is false, so the
 * width comes from the Box padding and the 320dp cap on the Surface.
 */
@Composable
internal fun WorkbenchConnectionDialog(
    prompt: WorkbenchTargetPrompt,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit
) {
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Inside Dialog content, LocalView is the dialog's own view. The safe cast leaves the
        // window's dim unchanged when its parent is not a DialogWindowProvider. SideEffect runs
        // after every successful composition, so the dim amount is set again on each
        // recomposition.
        val view = LocalView.current
        // Soften the scrim behind the dialog window
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0.34f)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .testTag("projector.connection-prompt"),
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                shadowElevation = 20.dp
            ) {
                // The column scrolls so that a long target name or a large font scale cannot push
                // the buttons out of a short window.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Marked as a heading so accessibility services announce the title as one.
                    LocalizedText(
                        "连接设备？",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 28.dp)
                            .localizedSemantics { heading() },
                        color = Color(0xFF202020),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    // Puts the target's name into the message, so it changes with whichever prompt
                    // is passed in.
                    LocalizedText(
                        "连接 ${prompt.target.name}，请确认设备已通电并在附近。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 24.dp)
                            .testTag("projector.connection-prompt.message"),
                        color = Color(0xFF666666),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 23.5.sp
                    )
                    // Each button has weight 1f, so the two share the row width equally after the
                    // 12dp gap.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = onCancel,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("projector.connection-prompt.cancel"),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF1F1F1),
                                contentColor = Color(0xFF333333)
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
                        ) {
                            LocalizedText("取消", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Keyed on both onConfirm and prompt, so the click lambda is rebuilt when
                        // either changes. For example, if the prompt with id "a" is replaced by
                        // one with id "b", the confirm button then reports "b" rather than a stale
                        // "a".
                        val confirm = remember(onConfirm, prompt) { { onConfirm(prompt.id) } }
                        Button(
                            onClick = confirm,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("projector.connection-prompt.confirm"),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF222222),
                                contentColor = Color.White
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
                        ) {
                            LocalizedText("确认", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses a single dialog from the interaction and power state and routes each button to the
 * matching callback. When no branch matches, nothing is drawn.
 */
@Composable
internal fun WorkbenchActionDialogs(
    interaction: WorkbenchInteractionState,
    power: WorkbenchPowerState,
    onConnect: (String) -> Unit,
    onSwitch: (String) -> Unit,
    onWake: (String) -> Unit,
    onShutdown: (String) -> Unit,
    onDismiss: () -> Unit,
    onDismissShutdown: () -> Unit,
    onDismissPowerError: () -> Unit
) {
    // The properties are copied into locals so that each non-null check below smart-casts them
    // inside its branch.
    val connection = interaction.connection
    val switching = interaction.switching
    val wake = interaction.wake
    val shutdown = power.prompt
    // The order of the branches sets the priority: connection, then switching, then wake, then
    // shutdown, then error. For example, if wake and shutdown are both set, only the wake dialog
    // shows, and the shutdown dialog appears once wake is cleared.
    when {
        // Cancel on the connection prompt goes to the shared onDismiss, the same callback the
        // switch and wake dialogs use.
        connection != null -> WorkbenchConnectionDialog(connection, onConnect, onDismiss)
        switching != null -> {
            // Uses the same keyed remember as the connection confirm, so a new switching prompt
            // always sends its own id.
            val switchConfirm = remember(onSwitch, switching) { { onSwitch(switching.id) } }
            IosAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = switchConfirm) { LocalizedText("切换具体连接") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { LocalizedText("返回编辑") }
            },
            title = { LocalizedText("切换设备？") },
            text = { Text(switching.target.name) },
            containerColor = Color.White
            )
        }
        // Wake comes from the interaction state and is closed with onDismiss. Shutdown comes from
        // the power state and has its own dismiss callback.
        wake != null -> {
            val wakeConfirm = remember(onWake, wake) { { onWake(wake.id) } }
            IosAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = wakeConfirm,
                    modifier = Modifier.testTag("projector.dashboard.confirm-on")
                ) { LocalizedText("确认打开") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { LocalizedText("取消") }
            },
            title = { LocalizedText("打开设备") },
            text = { LocalizedText("确定打开“${wake.target.name}”？") },
            containerColor = Color.White
            )
        }
        // The power prompt shows its own name field, not a target's name as the interaction
        // prompts do.
        shutdown != null -> {
            val shutdownConfirm = remember(onShutdown, shutdown) { { onShutdown(shutdown.id) } }
            IosAlertDialog(
            onDismissRequest = onDismissShutdown,
            confirmButton = {
                TextButton(
                    onClick = shutdownConfirm,
                    modifier = Modifier.testTag("projector.dashboard.confirm-off")
                ) { LocalizedText("确认关闭") }
            },
            dismissButton = {
                TextButton(onClick = onDismissShutdown) { LocalizedText("取消") }
            },
            title = { LocalizedText("关闭设备") },
            text = { LocalizedText("确定关闭“${shutdown.name}”？") },
            containerColor = Color.White
            )
        }
        // One error dialog serves both sources. If interaction.error is set, its text is shown and
        // onDismiss closes it. Otherwise power.message is shown and onDismissPowerError closes it.
        // When both are set, the power message can only appear after the interaction error is
        // gone, and only if it is still set then.
        interaction.error != null || power.message != null -> {
            val errorDialogDismiss = if (interaction.error != null) onDismiss else onDismissPowerError
            IosAlertDialog(
                onDismissRequest = errorDialogDismiss,
                confirmButton = { TextButton(onClick = errorDialogDismiss) { LocalizedText("确定") } },
                title = { LocalizedText("提示") },
                text = {
                    LocalizedText(interaction.error ?: power.message.orEmpty())
                },
                containerColor = Color.White
            )
        }
    }
}
