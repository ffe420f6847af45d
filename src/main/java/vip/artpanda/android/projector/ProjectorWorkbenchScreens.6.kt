package vip.artpanda.android.projector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.LocalizedIcon

private val WorkbenchGreen = Color(0xFF167341)

// Device list: one row per device with a select area, a "selected" marker and a delete button.
@Composable
fun WorkbenchDeviceMenu(
    devices: List<WorkbenchDevice>,
    selected: String,
    live: Boolean,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    Column(
        Modifier.padding(8.dp),
    ) {
        devices.forEach { device ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Devices are matched by name only, so two devices with the same name would both
                // show as selected and both pass the same name to the callbacks.
                Column(
                    Modifier
                        .weight(1f)
                        .background(
                            if (device.name == selected) Color(0xFFF4F5F5) else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable(onClick = { onSelect(device.name) })
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(device.name, color = Color(0xFF262626), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (device.name == selected) {
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label reads "in use" while live and "selected" otherwise; both
                        // appear only on the selected row.
                        LocalizedText(if (live) "当前使用" else "已选择", color = WorkbenchGreen, fontSize = 12.sp)
                            WorkbenchMark()
                        }
                    }
                }
                // The delete button sits outside the clickable column, so tapping it never selects
                // the device.
                IconButton(onClick = { onDelete(device.name) }) {
                    LocalizedIcon(
                        painterResource(R.drawable.v1_device_delete),
                        "删除设备 ${device.name}",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}
