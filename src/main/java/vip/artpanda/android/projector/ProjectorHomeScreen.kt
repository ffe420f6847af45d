/*
 * Builds the projector home screen as one scrollable column whose title row, body and extra
 * connection controls all switch on ProjectorHomeUiState. When showsWorkbench is true, the
 * caller's workbench slot fills the body and the add action moves into the header. Otherwise the
 * body is the idle search entry or a HotspotStatusCard, chosen by the hotspot phase. The only
 * local state is the remembered showMethods flag, which reveals the extra connection methods; most
 * of those buttons are disabled while the hotspot reports busy. Button contents are top-level
 * composable lambdas, so ProjectorSearchEntry passes the same instances on every recomposition.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

/**
 * Content for the filled add-device Button in ProjectorSearchEntry. It is text only, with its dark
 * colour set explicitly because that button uses a light grey container instead of the theme's
 * primary colour.
 */
internal val addDeviceButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "添加设备",
        color = Color(0xFF151515),
        fontSize = 14.sp,
        )
}

/**
 * Each of these lambdas has a RowScope receiver, so its 18dp icon, 8dp spacer and 14sp label sit
 * side by side inside the button. The hotspot search one goes into the OutlinedButton; the manual
 * and scan ones share a Row of TextButtons.
 */
internal val searchHotspotButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.Wifi, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText(
        text = "搜索设备热点",
        fontSize = 14.sp,
        )
}

internal val manualConnectButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.Keyboard, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText(
        text = "手动连接",
        fontSize = 14.sp,
        )
}

internal val scanConnectButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText(
        text = "扫码连接",
        fontSize = 14.sp,
        )
}

/**
 * The power entry uses medium weight at 15sp, so it reads heavier than the 14sp labels of the
 * connection buttons above it.
 */
internal val bluetoothPowerButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.PowerSettingsNew, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText(
        text = "蓝牙开机与设备电源",
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        )
}

/**
 * Label only; ProjectorSearchEntry disables this button through its canCheck flag.
 */
internal val checkConnectionButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "检查当前连接",
        fontSize = 14.sp,
        )
}

/**
 * Renders the home screen from state and forwards the callbacks to buttons unchanged. onPower and
 * bottomInset have defaults, so callers with no power page or bottom overlay may omit them.
 * workbench is composed only while state.showsWorkbench is true, and then it replaces both the
 * search entry and the status card.
 */
@Composable
internal fun ProjectorHomeScreen(
    state: ProjectorHomeUiState,
    onAdd: () -> Unit,
    hotspotActions: HotspotActions,
    onReload: () -> Unit,
    modifier: Modifier = Modifier,
    onPower: () -> Unit = {},
    bottomInset: Dp = 0.dp,
    workbench: @Composable () -> Unit
) {
    // Starts collapsed. It is remembered but not saved, so it goes back to false whenever this
    // composable leaves composition.
    var showMethods by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(Color.White).testTag("projector.home")
    ) {
        // The gap above the idle body scales with the available height: 24.7% of maxHeight,
        // clamped to 76..202dp. For example, 640dp gives 158.08dp, 200dp gives 49.4 raised to 76,
        // and 1000dp gives 247 capped at 202.
        val spacing = (maxHeight.value * 0.247f).coerceIn(76f, 202f).dp
        // bottomInset is added to the 24dp bottom padding, so the end of the scrolled content
        // stops that far above the bottom edge. Top padding is 0 in workbench mode, where the 72dp
        // title row supplies the height instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = if (state.showsWorkbench) 0.dp else 24.dp, bottom = 24.dp + bottomInset)
        ) {
            // The title row is at least 72dp tall in workbench mode, where it also holds the
            // add-device TextButton, and at least 36dp otherwise, where it holds the logo.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = if (state.showsWorkbench) 72.dp else 36.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LocalizedText(
                    "投影仪",
                    modifier = Modifier
                        .weight(1f)
                        .localizedSemantics {
                            heading()
                        }
                        .testTag("projector.home.heading"),
                    color = Color(0xFF151515),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The add action moves into the header here because the idle entry, which carries
                // the main add button, is not shown in workbench mode.
                if (state.showsWorkbench) {
                    TextButton(
                        onClick = onAdd,
                        modifier = Modifier
                            .widthIn(min = 80.dp)
                            .heightIn(min = 44.dp)
                            .testTag("projector.workbench.add-device")
                    ) {
                        LocalizedText("添加设备", fontSize = 15.5.sp)
                    }
                } else {
                    // Logo at a fixed size, shifted up 5dp next to the title.
                    Image(
                        painter = painterResource(R.drawable.artpanda_logo),
                        contentDescription = "Northwind",
                        modifier = Modifier.size(width = 72.dp, height = 22.dp).offset(y = (-5).dp)
                    )
                }
            }
            if (state.showsWorkbench) {
                Spacer(Modifier.height(10.dp))
                workbench()
            } else {
                Spacer(Modifier.height(spacing))
                // Only IDLE shows the search entry; canCheck is true once any SSID has been
                // selected. Every other phase passes the hotspot state and the primary, cancel and
                // switchDevice actions to the status card.
                if (state.hotspot.phase == HotspotPhase.IDLE) {
                    ProjectorSearchEntry(onAdd, hotspotActions, onPower, state.hotspot.selectedSsid != null)
                } else {
                    HotspotStatusCard(
                        state.hotspot,
                        hotspotActions.primary,
                        hotspotActions.cancel,
                        hotspotActions.switchDevice
                    )
                }
            }

            // Outside workbench mode the toggle shows in every non-idle phase. In IDLE it shows
            // only while the list is expanded, so it can be collapsed again; the idle entry
            // already has its own search, manual and scan buttons.
            if (!state.showsWorkbench && (state.hotspot.phase != HotspotPhase.IDLE || showMethods)) {
                TextButton(
                    onClick = { showMethods = !showMethods },
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp).heightIn(min = 44.dp),
                    enabled = !state.hotspot.busy
                ) {
                    LocalizedText("其他连接方式", color = Color(0xFF737373), fontSize = 14.5.sp)
                    Spacer(Modifier.width(7.dp))
                    // The chevron turns 90 degrees while expanded and lies flat while collapsed.
                    LocalizedIcon(
                        Icons.AutoMirrored.Outlined.ArrowForwardIos,
                        null,
                        Modifier.size(12.dp).rotate(if (showMethods) 90f else 0f),
                        Color(0xFF737373)
                    )
                }
            }
            // The expanded list renders whenever showMethods is true, without checking
            // showsWorkbench, even though the toggle above is hidden in workbench mode.
            if (showMethods) {
                TextButton(
                    onClick = hotspotActions.search,
                    enabled = !state.hotspot.busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { LocalizedText("搜索同一局域网中的设备", fontSize = 15.sp) }
                // Manual entry and QR scan share one rounded grey strip; each button takes half
                // its width through weight(1f), with a 20dp divider between them.
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFF4F4F4), RoundedCornerShape(16.dp)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(hotspotActions.manual, Modifier.weight(1f).heightIn(min = 48.dp), enabled = !state.hotspot.busy) {
                        LocalizedText("手动输入 IP")
                    }
                    VerticalDivider(Modifier.height(20.dp))
                    TextButton(hotspotActions.scan, Modifier.weight(1f).heightIn(min = 48.dp), enabled = !state.hotspot.busy) {
                        LocalizedText("扫描二维码")
                    }
                }
                // The power button appears only when the list is expanded while showsWorkbench is
                // true; in the idle entry, power has its own button.
                if (state.showsWorkbench) {
                    TextButton(
                        onClick = onPower,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("projector.power.open"),
                        enabled = !state.hotspot.busy
                    ) { LocalizedText("电源信息") }
                }
                // Unlike the other methods, the check button is hidden rather than disabled while
                // busy, and it also needs a selected SSID.
                if (state.hotspot.selectedSsid != null && !state.hotspot.busy) {
                    TextButton(hotspotActions.check, Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp)) {
                        LocalizedText("手动检查连接状态")
                    }
                }
                LocalizedText(
                    "连接时手机会切换 Wi-Fi，设备热点可能无法上网",
                    modifier = Modifier.padding(top = 12.dp).align(Alignment.CenterHorizontally),
                    color = Color(0xFF737373),
                    fontSize = 12.sp
                )
            }
            // The loading row does not depend on the mode above and appears below whatever body is
            // shown.
            if (state.loading) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color(0xFF737373), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    LocalizedText("读取已添加设备", color = Color(0xFF737373), fontSize = 12.sp)
                }
            }
            // A non-null historyError becomes the label of a button that calls onReload, so
            // tapping the message retries. When it is null, nothing is drawn.
            state.historyError?.let {
                TextButton(onReload, Modifier.align(Alignment.CenterHorizontally)) {
                    LocalizedText(it, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * The entry shown while no projector is connected and the hotspot is idle: the search animation,
 * the button that starts adding a device, the projector-hotspot ways in (search, name, code; the
 * check needs a chosen hotspot, as in the methods list) and the power page.
 */
@Composable
internal fun ProjectorSearchEntry(onAdd: () -> Unit, hotspot: HotspotActions, onPower: () -> Unit, canCheck: Boolean) {
    // Every button keeps a minimum height of 44–48dp. The add and hotspot-search buttons also have
    // a minimum width of 160dp, so they line up under the 220dp animation.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        BluetoothSearchAnimation(Modifier.size(220.dp))
        // Uses a light grey container instead of the theme colour; addDeviceButtonContent sets the
        // dark text that stays readable on it.
        Button(
            onClick = onAdd,
            modifier = Modifier.padding(top = 24.dp).widthIn(min = 160.dp).heightIn(min = 48.dp).testTag("projector.home.add"),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF4F4F4)),
            content = addDeviceButtonContent,
        )
        OutlinedButton(hotspot.search, Modifier.padding(top = 12.dp).widthIn(min = 160.dp).heightIn(min = 48.dp), content = searchHotspotButtonContent)
        Row(Modifier.padding(top = 8.dp)) {
            TextButton(hotspot.manual, Modifier.heightIn(min = 48.dp), content = manualConnectButtonContent)
            TextButton(hotspot.scan, Modifier.heightIn(min = 48.dp), content = scanConnectButtonContent)
        }
        TextButton(hotspot.check, Modifier.heightIn(min = 44.dp), enabled = canCheck, content = checkConnectionButtonContent)
        TextButton(onPower, Modifier.heightIn(min = 48.dp), content = bluetoothPowerButtonContent)
    }
}
