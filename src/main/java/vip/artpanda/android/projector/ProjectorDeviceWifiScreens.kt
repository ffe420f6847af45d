/*
 * Builds the two Compose screens of the projector's Wi-Fi setup: a page listing the networks the
 * device reports, with fallback connection options and a manual LAN address, and a page for
 * entering a network's password and sending it. Both screens only render a DeviceWifiState and
 * forward taps to caller-supplied callbacks, so the caller owns all state and decides what each
 * action does. The reusable icons, labels and loading row are file-level lambdas, so each screen
 * passes the same instance as a content slot. Phase flags (busy, configuring, READING) decide
 * which controls are enabled or shown.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/**
 * Back-button content shared by both screens.
 */
val backIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
}

/**
 * The RowScope receiver matches the content slot of Button and TextButton, so these labels can be
 * passed directly as content.
 */
val doneLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("完成")
}

val changeDeviceLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("更换设备", fontSize = 14.sp, maxLines = 1)
}

val connectedRecheckLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("我已连接，重新检查", fontSize = 14.sp)
}

val refreshIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.Outlined.Refresh, "刷新设备 Wi-Fi")
}

/**
 * A ColumnScope extension, so the Wi-Fi page can call it as a plain statement inside its Column.
 */
val loadingContent: @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier
            .heightIn(min = 64.dp)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        LocalizedText("正在获取设备附近的网络…", color = ArtpandaColors.secondary, fontSize = 14.sp)
    }
}

val rereadLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("重新读取", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
}

val scanQrLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("扫描设备的 Wi-Fi 网页二维码", fontSize = 14.sp)
}

/**
 * The icon has no content description because the text beside it already names the action.
 */
val bluetoothLabel: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.Bluetooth, null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText("使用蓝牙备用连接", fontSize = 14.sp)
}

val stopWaitingLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("停止等待")
}

/** The projector's Wi-Fi page: hotspot status, networks the device sees, and the manual address. */
@Composable
internal fun ProjectorDeviceWifiContent(
    state: DeviceWifiState,
    lanAddressInput: String,
    onLanAddressChanged: (String) -> Unit,
    guideExpanded: Boolean,
    onGuideExpandedChanged: (Boolean) -> Unit,
    actions: DeviceWifiActions,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = actions.close, content = backIcon)
            // Weight 1f lets the title take the leftover width, which pushes the refresh button to
            // the trailing edge.
            LocalizedText(state.hotspotSsid, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            // Disabled while the phase is busy, so a refresh cannot be started on top of running
            // work.
            IconButton(onClick = actions.refresh, enabled = !state.phase.busy, content = refreshIcon)
        }
        LocalizedText(state.hotspot.title, color = ArtpandaColors.secondary, fontSize = 13.sp)
        // Shown in red only when a message is set; a null message renders nothing.
        state.message?.let { LocalizedText(it, color = Color(0xFFB3261E), fontSize = 13.sp) }
        // The spinner appears only while reading with no networks yet. Once any network arrives
        // the list replaces it, and an empty list after reading shows neither.
        if (state.phase == DeviceWifiPhase.READING && state.networks.isEmpty()) loadingContent()
        // Weight 1f gives the list the remaining height, keeping the buttons and address field
        // below it on screen.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Rows are keyed by network id, which must be unique, since LazyColumn rejects
            // duplicate keys.
            items(state.networks, key = { it.id }) { network ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = network.provisionable && !state.phase.busy) { actions.select(network) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LocalizedText(network.ssid, Modifier.weight(1f))
                    if (network.connected) LocalizedText("已连接", color = ArtpandaColors.secondary, fontSize = 12.sp)
                }
            }
        }
        // The extra options show when the user expanded the guide or when the hotspot needs a
        // reconnect; the reconnect case shows them whatever guideExpanded is.
        if (guideExpanded || state.hotspot.needsReconnect) {
            TextButton(onClick = actions.reconnect, content = connectedRecheckLabel)
            TextButton(onClick = actions.switchDevice, content = changeDeviceLabel)
            TextButton(onClick = actions.bluetooth, content = bluetoothLabel)
        } else {
            // This only asks the caller to set guideExpanded to true; nothing on this page sets it
            // back to false.
            TextButton(onClick = { onGuideExpandedChanged(true) }) { LocalizedText("其他连接方式") }
        }
        // The caller owns the value, so onLanAddressChanged must store the text or typing will not
        // show.
        OutlinedTextField(
            lanAddressInput,
            onLanAddressChanged,
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { LocalizedText("设备局域网 IP 地址") },
        )
        Row {
            // Enabled once the input has any non-whitespace character; for example, "  " keeps it
            // disabled. The address format is not checked here.
            TextButton(onClick = actions.verify, enabled = lanAddressInput.isNotBlank(), content = rereadLabel)
            TextButton(onClick = actions.scan, content = scanQrLabel)
        }
    }
}

/** Password entry for one network the projector sees, then the send and its confirmation. */
@Composable
internal fun ProjectorDeviceWifiPassword(
    state: DeviceWifiState,
    network: DeviceWifiNetwork,
    password: String,
    onPasswordChanged: (String) -> Unit,
    onConnect: () -> Unit,
    onBack: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            LocalizedText(network.ssid, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        }
        // Open networks get no password field, so onConnect runs with whatever password value the
        // caller holds.
        if (network.encrypted) {
            OutlinedTextField(
                password,
                onPasswordChanged,
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { LocalizedText("Wi-Fi 密码") },
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        state.message?.let { LocalizedText(it, color = Color(0xFFB3261E), fontSize = 13.sp) }
        // While configuring, the connect button is replaced by a spinner and a stop button, so the
        // same send cannot be submitted twice from here.
        if (state.phase.configuring) {
            CircularProgressIndicator(Modifier.padding(vertical = 12.dp))
            TextButton(onClick = onStop, content = stopWaitingLabel)
        } else {
            Button(onClick = onConnect, Modifier.fillMaxWidth(), content = doneLabel)
        }
    }
}
