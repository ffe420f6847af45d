package vip.artpanda.android.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/**
 * Label color is fixed at 0xFF151515 rather than taken from the button's content color, so it
 * stays the same whatever the button colors are.
 */
internal val addDeviceButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "添加设备",
        color = Color(0xFF151515),
        fontSize = 14.sp,
        )
}

/**
 * The 18dp icon has no content description because the label beside it already names the action;
 * the 8dp spacer keeps them apart.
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
 * Differs from the other 14sp labels by using 15sp and medium weight.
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
 * Text only and without a fixed color, so it takes the color the button provides.
 */
internal val checkConnectionButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText(
        text = "检查当前连接",
        fontSize = 14.sp,
        )
}
