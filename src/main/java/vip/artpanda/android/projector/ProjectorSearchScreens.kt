/*
 * Draws the Bluetooth search page from a single DeviceUiState: a back header, then either the
 * connected projector's content or a status line for the discovery phase, followed by the list of
 * projectors found. Each row hands its device to onSelect, and the retry, settings and failure
 * actions all go through onSettings.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedText

/**
 * The Bluetooth search page: the projectors found so far, the state of the scan and, once a
 * projector is connected, the content that [connectedContent] shows for it.
 */
@Composable
internal fun ProjectorSearchSheet(
    scan: DeviceUiState,
    onClose: () -> Unit,
    onIgnoreDirect: () -> Unit,
    onSettings: () -> Unit,
    onSelect: (DiscoveredProjector) -> Unit,
    connectedContent: @Composable ColumnScope.(DiscoveredProjector) -> Unit,
    permissionRequesting: Boolean = false,
) {
    Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = chevronLeftIcon)
            LocalizedText("搜索设备", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        val connected = scan.connectedDevice
        // Connected takes precedence over every other state, but only when a device is actually
        // present.
        if (scan.phase == DiscoveryPhase.CONNECTED && connected != null) {
            connectedContent(connected)
            TextButton(onClick = onIgnoreDirect) { LocalizedText("搜索其他设备") }
            // Ends the column's content here, so while connected neither the status block nor the
            // device list is composed.
            return@Column
        }
        when (scan.phase) {
            DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING -> Row(
                Modifier.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator()
                // Shows the target's name while connecting or validating, or a generic connecting
                // label when there is no target.
                LocalizedText(scan.target?.name ?: "正在连接")
            }
            DiscoveryPhase.FAILED -> {
                // A scan error takes precedence over the access state's own message.
                LocalizedText(scan.error ?: scan.access.message, color = Color(0xFFB3261E))
                Button(onClick = onSettings) {
                    // When Bluetooth access is READY the button reads as retry, otherwise as go to
                    // settings; both labels call onSettings.
                    LocalizedText(if (scan.access == BluetoothAccess.READY) "重试" else "去设置")
                }
            }
            DiscoveryPhase.EMPTY -> {
                LocalizedText("未找到设备")
                // The empty result's retry also goes through onSettings.
                TextButton(onClick = onSettings, content = retryTextButtonContent)
            }
            else -> if (permissionRequesting) {
                // While a permission request is showing, its message replaces the spinner.
                LocalizedText(BluetoothAccess.PERMISSION_REQUIRED.message)
            } else if (scan.devices.isEmpty()) {
                // The spinner appears only while no device has been found; once rows exist, the
                // list alone is shown.
                Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keyed by address, so a row keeps its identity when names change or repeat; addresses
            // must be unique in scan.devices, because LazyColumn rejects duplicate keys.
            items(scan.devices, key = { it.address }) { device ->
                LocalizedText(
                    device.name,
                    Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(device) }
                        .padding(vertical = 14.dp),
                    fontSize = 16.sp,
                )
            }
        }
    }
}
