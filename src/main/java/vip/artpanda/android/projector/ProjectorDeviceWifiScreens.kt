package vip.artpanda.android.projector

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/**
 * Top-level vals are built once, so every caller shares the same lambda instances. They can only
 * use their receiver scope, not state from the call site.
 */
val backIcon: @Composable () -> Unit = {
    LocalizedIcon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
 * passed to them directly.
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

val bluetoothLabel: @Composable RowScope.() -> Unit = {
    LocalizedIcon(Icons.Outlined.Bluetooth, null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    LocalizedText("使用蓝牙备用连接", fontSize = 14.sp)
}

val stopWaitingLabel: @Composable RowScope.() -> Unit = {
    LocalizedText("停止等待")
}
