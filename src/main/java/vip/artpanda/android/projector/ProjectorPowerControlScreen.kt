/*
 * Draws a projector power panel and its confirmation dialog from caller-supplied state, with every
 * tap routed to a PowerControlActions callback. ProjectorPowerControlScreen picks one of three
 * card bodies: a saved record verified over the local network, a chosen Bluetooth device, or a
 * discovery list that an optional pinned address can narrow. PowerStatus, PowerButtons and
 * PowerTextButton are shared by the first two bodies, and PowerButtons picks at most one power
 * control from the display flags in a fixed priority order. PowerControlConfirmation draws nothing
 * unless a prompt is pending, and on confirm it passes the same prompt back.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

/**
 * Near-black is used for titles, spinners and filled buttons; grey is used for hints and, at half
 * alpha, for disabled text buttons.
 */
private val powerText = Color(0xFF151515)
private val powerSecondary = Color(0xFF737373)

/**
 * The screen holds no state of its own, so what it shows changes only when the caller passes new
 * parameters. waitingPermission disables the device rows and the retry button, and pinnedAddress
 * limits the discovery list to one device address.
 */
@Composable
fun ProjectorPowerControlScreen(
    state: PowerControlState,
    discovery: DeviceUiState,
    actions: PowerControlActions,
    waitingPermission: Boolean = false,
    pinnedAddress: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).testTag("projector.power.page"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A small grey bar centred at the top of the panel.
        Box(Modifier.align(Alignment.CenterHorizontally).padding(top = 9.dp).size(width = 58.dp, height = 4.dp).background(Color(0xFFD8D8D8), RoundedCornerShape(3.dp)))
        Box(Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
            // The 76dp horizontal padding keeps the centred title from running under the Done
            // button at the end of the same Box.
            LocalizedText("设备电源", Modifier.align(Alignment.Center).padding(horizontal = 76.dp).localizedSemantics { heading() }, powerText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            TextButton(
                onClick = actions.done,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).heightIn(min = 44.dp).testTag("projector.power.done"),
            ) { LocalizedText("完成", color = powerText) }
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            LocalizedText("开机走蓝牙，关机需手机与设备同网。", color = powerSecondary, fontSize = 15.sp)
            Surface(Modifier.fillMaxWidth(), color = Color.White, border = BorderStroke(0.95.dp, Color(0xFFE5E5E5)), shape = RoundedCornerShape(18.dp), shadowElevation = 2.dp) {
                // The gap between items is 14dp when a record or device exists and 12dp for the
                // discovery list.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(if (state.device != null || state.record != null) 14.dp else 12.dp)) {
                    val record = state.record
                    val device = state.device
                    // The branches are checked in order, so a record takes priority over a device.
                    // When both exist, the record branch shows the device name only as a small
                    // subtitle.
                    if (record != null) {
                        Text(record.hotspotSsid, color = powerText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        device?.let { Text(it.name, color = powerSecondary, fontSize = 12.sp) }
                        PowerStatus(state)
                        PowerButtons(state, actions)
                        HorizontalDivider(color = Color(0xFFE5E5E5))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Both buttons call back into the caller and are disabled while a
                            // shutdown is in progress.
                            PowerTextButton("刷新状态", actions.refresh, "refresh", !state.shuttingDown)
                            PowerTextButton("切换设备", actions.choose, "choose", !state.shuttingDown)
                        }
                        LocalizedText("只读核验同一台设备的局域网状态，不会用蓝牙查询自动唤醒设备。", color = powerSecondary, fontSize = 12.sp)
                    } else if (device != null) {
                        Text(device.name, color = powerText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        PowerStatus(state)
                        // The connecting spinner appears in addition to the status line. The read
                        // button still depends only on state.canRead.
                        if (state.connecting) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = powerText)
                            LocalizedText("正在连接设备…", color = powerSecondary, fontSize = 14.sp)
                        }
                        PowerTextButton("读取开机状态", actions.read, "read-status", state.canRead)
                        state.readMessage?.let { LocalizedText(it, color = powerSecondary, fontSize = 12.sp) }
                        PowerButtons(state, actions)
                        // The label switches to the stop-and-disconnect text only when the phase
                        // is WAITING and no query is running. Both labels call actions.choose.
                        PowerTextButton(
                            if (state.snapshot.phase == PowerPhase.WAITING && !state.querying) "停止等待并断开" else "重新选择设备",
                            actions.choose,
                            "choose",
                            !state.shuttingDown,
                        )
                        LocalizedText("连接成功后自动读取一次开机状态，点击按钮可刷新。", color = powerSecondary, fontSize = 12.sp)
                    } else {
                        LocalizedText("选择要控制的蓝牙设备", color = powerText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        LocalizedText("蓝牙名称可能与设备热点名称不同，请核对完整名称。", color = powerSecondary, fontSize = 12.sp)
                        // A null pinnedAddress keeps every discovered device. If the pinned
                        // address matches no device, the list stays empty and the spinner keeps
                        // showing until discovery reaches FAILED.
                        val rows = discovery.devices.filter { pinnedAddress == null || it.address == pinnedAddress }
                        // The spinner is shown only while the list is empty and discovery has not
                        // failed. Its caption depends on whether Bluetooth permission is still
                        // pending.
                        if (rows.isEmpty() && discovery.phase != DiscoveryPhase.FAILED) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = powerText)
                            LocalizedText(if (waitingPermission) "等待蓝牙权限…" else "正在搜索附近的投影仪…", color = powerSecondary, fontSize = 14.sp)
                            }
                        }
                        // The test tag of each row includes the device address, so rows can be
                        // told apart. Taps are ignored while permission is pending.
                        rows.forEach { d ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !waitingPermission) { actions.select(d) }.heightIn(min = 52.dp).testTag("projector.power.device.${d.address}"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                LocalizedIcon(Icons.Outlined.Bluetooth, null, Modifier.size(22.dp), tint = powerText)
                                Text(d.name, modifier = Modifier.weight(1f), color = powerText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                LocalizedIcon(Icons.AutoMirrored.Outlined.ArrowForwardIos, null, Modifier.size(12.dp), tint = powerSecondary)
                            }
                        }
                        // The discovery error is shown in any phase, but the retry button appears
                        // only in FAILED.
                        discovery.error?.let { LocalizedText(it, color = powerSecondary, fontSize = 15.sp) }
                        if (discovery.phase == DiscoveryPhase.FAILED) PowerTextButton("重新搜索", actions.retry, "retry", !waitingPermission)
                    }
                }
            }
            // The result message sits outside the card, so it shows under all three card bodies.
            state.message?.let { LocalizedText(it, Modifier.testTag("projector.power.result"), powerSecondary, fontSize = 15.sp) }
        }
    }
}

/**
 * The status line shows display.title and carries a fixed test tag.
 */
@Composable
private fun PowerStatus(state: PowerControlState) {
    LocalizedText(
        state.display.title,
        Modifier.testTag("projector.power.status"),
        color = powerText,
        fontSize = 15.sp,
    )
}

/**
 * Every tag gets the projector.power. prefix. Zero horizontal padding lines the label up with the
 * other card text. The disabled colour is set here because LocalizedText always gets an explicit
 * colour.
 */
@Composable
private fun PowerTextButton(text: String, action: () -> Unit, tag: String, enabled: Boolean = true) {
    TextButton(
        action,
        Modifier.heightIn(min = 44.dp).testTag("projector.power.$tag"),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
    ) { LocalizedText(text, color = if (enabled) powerText else powerSecondary.copy(alpha = 0.5f), fontSize = 15.sp) }
}

/**
 * The spinner is drawn separately from the when block, so it can appear next to any branch. In the
 * when block only the first matching branch is drawn. The display flags decide which control is
 * visible, while state.canShutdown and state.canWake decide whether its button is enabled.
 */
@Composable
private fun PowerButtons(state: PowerControlState, actions: PowerControlActions) {
    if (state.display.working) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = powerText)
    when {
        // The shutdown button appears only when a saved record exists; without a record it stays
        // hidden even if display.canShutDown is true.
        state.display.canShutDown && state.record != null -> {
            Button(
                actions.off,
                Modifier.heightIn(min = 44.dp).testTag("projector.power.off"),
                enabled = state.canShutdown,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = powerText, contentColor = Color.White),
            ) { LocalizedText("关闭设备", softWrap = false) }
        }
        // When shutdown is allowed but there is no record, an explicit-on receipt shows a retry
        // for the identity read. That retry is disabled while state.busy is true.
        state.display.canShutDown && state.explicitOnReceipt -> {
            LocalizedText("已收到运行回执，正在核验设备地址…", color = powerSecondary, fontSize = 12.sp)
            PowerTextButton("重试读取设备地址", actions.identity, "read-identity", !state.busy)
        }
        // When shutdown is allowed but there is no record and no receipt, only a hint is shown,
        // with no button.
        state.display.canShutDown -> LocalizedText("设备回报已开机；连接同一 Wi-Fi 并核验设备后可关机。", color = powerSecondary, fontSize = 12.sp)
        // Wake is offered as a filled button only when a device is connected and no record exists.
        // Otherwise the branch below offers the choose action instead.
        state.display.canOfferExplicitWake && state.record == null && state.device != null -> {
            Button(
                actions.on,
                Modifier.heightIn(min = 44.dp).testTag("projector.power.on"),
                enabled = state.canWake,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = powerText, contentColor = Color.White),
            ) { LocalizedText("设备已待机？发送开机求助", softWrap = false) }
        }
        // When neither display flag is set, no control is drawn. onFailure is still shown below in
        // that case.
        state.display.canOfferExplicitWake -> PowerTextButton("设备已待机？选择蓝牙开机", actions.choose, "choose-wake", !state.shuttingDown)
    }
    state.onFailure?.let { LocalizedText(it.message, color = powerSecondary, fontSize = 12.sp) }
}

/**
 * A null prompt returns before any dialog is built. Dismissing the dialog by tapping outside calls
 * onCancel, the same as the cancel button.
 */
@Composable
fun PowerControlConfirmation(
    prompt: PowerControlPrompt?,
    onConfirm: (PowerControlPrompt) -> Unit,
    onCancel: () -> Unit,
) {
    val request = prompt ?: return
    // Any action other than ON gets the shutdown tag, texts and red confirm label.
    val on = request.action == PowerControlAction.ON
    IosAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                { onConfirm(request) },
                modifier = Modifier.testTag(if (on) "projector.power.confirm-on" else "projector.power.confirm-off"),
            ) {
                // The shutdown confirm label is red to set it apart from the dark confirm label
                // for power-on.
                LocalizedText(if (on) "确认开机" else "确认关机", color = if (on) powerText else Color(0xFFB4232B))
            }
        },
        dismissButton = { TextButton(onCancel) { LocalizedText("取消") } },
        title = { LocalizedText(if (on) "向这台设备发送开机指令？" else "关闭这台设备？") },
        text = { LocalizedText("目标：${request.name}" + if (on) "。当前未确认设备已关机，请仅在实际待机时开机。等待回执最多约 20 秒；不会配网或发送图片。" else "。将重新核验同一台设备并发送一次关机指令。") },
        containerColor = Color.White,
    )
}
