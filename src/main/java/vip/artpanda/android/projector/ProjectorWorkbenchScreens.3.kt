package vip.artpanda.android.projector

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

private val WorkbenchText = Color(0xFF151515)
private val WorkbenchSecondary = Color(0xFF737373)

// Body of the workbench card: projector hero, device picker, status rows and settings entry.
@Composable
private fun ProjectorWorkbenchBody(
    state: WorkbenchUiState,
    actions: WorkbenchActions,
    mode: WorkbenchProjectionModeState,
    canChangeMode: Boolean,
    onMenuExpanded: (Boolean) -> Unit,
    menuExpanded: Boolean,
) {
    Column(modifier = Modifier.padding(1.dp)) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp)) {
            WorkbenchProjectorHero(
                mode = state.visibleProjectionMode,
                switching = mode.switching,
                enabled = canChangeMode,
                onSelect = actions.projectionMode,
            )
            // The label tells a live connection apart from a device that is only remembered.
            LocalizedText(
                text = if (state.live) "当前设备" else "已保存设备",
                color = WorkbenchSecondary,
                fontSize = 12.sp,
                modifier = Modifier.heightIn(min = 18.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The row's maxWidth is read here so the dropdown below is exactly as wide as the row
            // it opens from.
            BoxWithConstraints {
                val menuWidth = maxWidth
                // The row is only tappable when there is more than one device, so it takes the
                // 48dp touch-target height then and shrinks to 28dp when it is plain text.
                val rowMinHeight = if (state.devices.size > 1) 48.dp else 28.dp
                // The picker stays closed while busy or while a power change is working, so no
                // device switch can start in the middle of either.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = rowMinHeight)
                        .clickable(
                            enabled = state.devices.size > 1 && !state.busy && !state.power.working,
                        ) { onMenuExpanded(!menuExpanded) },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.selectedName,
                        color = WorkbenchText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (state.devices.size > 1) {
                        // The chevron only appears when the row can open the menu, and it turns
                        // 180 degrees while the menu is open.
                        LocalizedIcon(
                            painter = painterResource(R.drawable.v1_device_chevron),
                            contentDescription = "选择投影仪",
                            tint = WorkbenchSecondary,
                            modifier = Modifier
                                .size(20.dp)
                                .rotate(if (menuExpanded) 180f else 0f),
                        )
                    }
                }
                // The menu is held at 280dp tall at most, however many devices are saved.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { onMenuExpanded(false) },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = Color.White,
                    tonalElevation = 0.dp,
                    modifier = Modifier
                        .width(menuWidth)
                        .heightIn(max = 280.dp),
                ) {
                    // Every pick closes the menu first. Picking the device that is already
                    // selected only closes it and never calls requestSwitch.
                    WorkbenchDeviceMenu(
                        devices = state.devices,
                        selected = state.selectedName,
                        live = state.live,
                        onSelect = {
                            onMenuExpanded(false)
                            if (it != state.selectedName) actions.requestSwitch(it)
                        },
                        onDelete = {
                            onMenuExpanded(false)
                            actions.requestDelete(it)
                        },
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 8.dp),
        ) {
            WorkbenchStatusRow("电源") {
                // The value is marked only while the power display is RUNNING, and gets the third
                // flag when the device is saved rather than live.
                WorkbenchValue(state.powerTitle, state.power == ProjectorPowerDisplay.RUNNING, !state.live)
                TextButton(
                    onClick = actions.power,
                    enabled = state.canPower,
                    shape = CircleShape,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color(0xFFF1F2F3),
                        contentColor = WorkbenchText,
                    ),
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .widthIn(min = 80.dp),
                ) {
                    LocalizedIcon(painterResource(R.drawable.v1_projector_power), null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    LocalizedText(state.powerAction, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            WorkbenchStatusRow("蓝牙") {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    WorkbenchValue(if (state.hasBle) "已连接" else "未连接", state.hasBle, !state.hasBle)
                    // A missing selection and a null Bluetooth name both become "", and that hides
                    // the caption below.
                    val bluetoothLabel = state.selected?.bluetoothDisplayName.orEmpty()
                    if (bluetoothLabel.isNotEmpty()) {
                        Text(
                            stringResource(R.string.app_106520349d0d, bluetoothLabel),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            WorkbenchStatusRow("Wi-Fi") {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The second flag follows connected; the third is set only for DISCONNECTED,
                    // so CHECKING and UNCONFIRMED are not flagged.
                    WorkbenchValue(
                        stringResource(
                            when (state.wifiObservation.status) {
                                // Every status not listed here, including any added later, shows
                                // as connected.
                                ConnectedWifiStatus.CHECKING -> R.string.workbench_wifi_checking
                                ConnectedWifiStatus.UNCONFIRMED -> R.string.workbench_wifi_unconfirmed
                                ConnectedWifiStatus.DISCONNECTED -> R.string.workbench_wifi_disconnected
                                else -> R.string.workbench_wifi_connected
                            },
                        ),
                        state.wifiObservation.connected,
                        state.wifiObservation.status == ConnectedWifiStatus.DISCONNECTED,
                    )
                    // The SSID line only shows when connected. A null SSID falls back to the
                    // "unknown name" string instead of showing blank.
                    if (state.wifiObservation.connected) {
                        Text(
                            text = state.wifiObservation.ssid ?: stringResource(R.string.workbench_wifi_name_unknown),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The IP line always shows. A null or empty address appears as "—", so the row
                    // keeps the same height.
                    Text(
                        text = "IP · ${state.wifiObservation.ipAddress.orEmpty().ifEmpty { "—" }}",
                        color = WorkbenchSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                    // Wi-Fi can report connected before the LAN link to the projector exists; this
                    // note covers that gap.
                    if (state.wifiObservation.connected && !state.hasLan) {
                        LocalizedText(
                            stringResource(R.string.workbench_wifi_lan_pending),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Re-reading Wi-Fi needs a Bluetooth link and no LAN link. It is hidden while
                    // busy and while a check is already running, so two reads never overlap.
                    if (state.hasBle && !state.busy && !state.hasLan && state.wifiObservation.status != ConnectedWifiStatus.CHECKING) {
                        TextButton(
                            onClick = actions.rereadWifi,
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) { LocalizedText("重新读取", fontSize = 12.sp) }
                    }
                }
            }
        }

        HorizontalDivider(color = Color(0xFFDEDEDE))
        // Settings cannot be opened while an operation is busy.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.busy, onClick = actions.settings)
                .heightIn(min = 55.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocalizedIcon(
                painter = painterResource(R.drawable.v1_projector_settings),
                contentDescription = null,
                tint = WorkbenchText,
                modifier = Modifier.size(20.dp),
            )
            LocalizedText(
                "设备设置",
                color = WorkbenchText,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            LocalizedIcon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForwardIos,
                contentDescription = null,
                tint = WorkbenchSecondary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
