package vip.artpanda.android.projector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

internal val WorkbenchText = Color(0xFF151515)
private val WorkbenchSecondary = Color(0xFF737373)

@Composable
fun WorkbenchSettingsContent(
    device: WorkbenchDevice,
    canConfigure: Boolean,
    canForget: Boolean,
    onClose: () -> Unit,
    onConfigure: () -> Unit,
    onDisconnect: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    wifi: ConnectedWifiObservation = ConnectedWifiObservation(),
) {
    // A pull header above a plain white sheet, the Wi-Fi configuration row
    // and the disconnect / delete actions. Dragging the header down past the
    // threshold closes the sheet.
    val density = LocalDensity.current
    // This is in pixels because drag amounts arrive in pixels. At density 2.75, 60dp is 165px.
    val dismissThresholdPx = with(density) { 60.dp.toPx() }
    // Vertical drag distance in pixels since the gesture started. Down is positive and up is
    // negative, so dragging back up cancels progress.
    var drag by remember { mutableFloatStateOf(0f) }
    Column(modifier.fillMaxSize().background(Color.White)) {
        // The pointerInput keys restart the detector when onClose or the threshold changes.
        // Without them, the gesture would keep calling a stale onClose.
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(onClose, dismissThresholdPx) {
                    // drag is reset on start, end and cancel, so an aborted gesture never carries
                    // distance into the next one. The sheet closes only on release with a net
                    // downward movement beyond the threshold.
                    detectDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            if (drag > dismissThresholdPx) onClose()
                            drag = 0f
                        },
                        onDragCancel = { drag = 0f },
                        onDrag = { _, amount -> drag += amount.y },
                    )
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is a drag handle that marks the header as the pull area.
            Box(
                Modifier.padding(vertical = 9.dp).size(58.dp, 4.dp).background(
                    Color(0xFFC7C7C7),
                    CircleShape,
                ),
            )
            // The title is centred over the full width. The close button sits at the end, outside
            // the title's layout.
            Box(Modifier.fillMaxWidth().height(43.dp).padding(horizontal = 10.dp), contentAlignment = Alignment.TopStart) {
                Box(Modifier.align(Alignment.TopCenter).padding(top = 3.dp).heightIn(min = 30.dp), contentAlignment = Alignment.Center) {
                    LocalizedText("设备设置", color = WorkbenchText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd).size(44.dp)) {
                    Icon(painterResource(R.drawable.v1_project_modal_close), null, Modifier.size(15.dp), tint = Color(0xFF9B9BA3))
                }
            }
        }
        // weight(1f) makes this section take the leftover height and scroll. The action buttons
        // stay pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The SSID is the trailing, ellipsis-clipped value; a status message
            // takes the same place when the name is unavailable.
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFFDEDEDE), RoundedCornerShape(21.dp))
                    .clickable(enabled = canConfigure, onClick = onConfigure)
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText("Wi-Fi 配置", color = WorkbenchText, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                // A stored SSID is shown only while connected, so a stale name never appears for a
                // disconnected device. If the name is null, the status branch below is used
                // instead.
                val ssid = wifi.ssid.takeIf { wifi.connected }
                if (ssid != null) {
                    // With the spacer at weight 1, a long name gets two thirds of the free width
                    // and is ellipsized. This keeps the chevron on screen.
                    Text(ssid, color = WorkbenchSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2f))
                } else {
                    LocalizedText(
                        stringResource(
                            when {
                                // This branch means connected but no readable name. The checks
                                // after it run only while not connected.
                                wifi.connected -> R.string.workbench_wifi_name_unknown
                                wifi.status == ConnectedWifiStatus.DISCONNECTED -> R.string.workbench_wifi_disconnected
                                wifi.status == ConnectedWifiStatus.CHECKING -> R.string.workbench_wifi_checking
                                else -> R.string.workbench_wifi_unconfirmed
                            },
                        ),
                        color = WorkbenchSecondary,
                        fontSize = 13.sp,
                    )
                }
                LocalizedIcon(painterResource(R.drawable.v1_device_settings_chevron), null, Modifier.size(18.dp), Color(0xFF747474))
            }
        }
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Disconnect uses the same flag as the Wi-Fi row, so both are enabled or disabled
            // together.
            Button(
                onClick = onDisconnect,
                enabled = canConfigure,
                modifier = Modifier.fillMaxWidth().heightIn(min = 51.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F1F1), contentColor = WorkbenchText),
            ) { LocalizedText("断开连接", fontWeight = FontWeight.SemiBold) }
            Button(
                onClick = onDelete,
                enabled = canForget,
                modifier = Modifier.fillMaxWidth().heightIn(min = 51.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFF1F1),
                    contentColor = Color(0xFFB4232B),
                    disabledContainerColor = Color(0xFFF0F1F1),
                    disabledContentColor = WorkbenchSecondary,
                ),
                border = if (canForget) BorderStroke(1.dp, Color(0xFFF3D3D4)) else null,
            ) { LocalizedText("删除设备", fontWeight = FontWeight.SemiBold) }
        }
    }
}
