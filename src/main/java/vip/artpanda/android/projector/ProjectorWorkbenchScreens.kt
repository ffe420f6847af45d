package vip.artpanda.android.projector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

// Workbench status widgets: a connection mark, a value label and a titled status row.
private val WorkbenchText = Color(0xFF151515)
private val WorkbenchSecondary = Color(0xFF737373)
private val WorkbenchGreen = Color(0xFF167341)
private val WorkbenchRed = Color(0xFFC72E33)

@Composable
private fun WorkbenchMark(modifier: Modifier = Modifier) {
    // No content description, so screen readers skip the icon; the value text beside it carries
    // the state.
    LocalizedIcon(painter = painterResource(R.drawable.v1_device_connected), contentDescription = null, modifier = modifier.size(16.dp), tint = WorkbenchGreen)
}

@Composable
private fun WorkbenchValue(value: String, connected: Boolean, disconnected: Boolean) {
    Row(
        modifier = Modifier.heightIn(min = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the connected state gets the mark; other states show text alone.
        if (connected) WorkbenchMark()
        // Connected wins when both flags are set; with neither, the value is gray.
        LocalizedText(
            text = value,
            color = if (connected) WorkbenchGreen else if (disconnected) WorkbenchRed else WorkbenchSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun WorkbenchStatusRow(label: String, content: @Composable RowScope.() -> Unit) {
    Column(modifier = Modifier.heightIn(min = 64.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center) {
        // Each row draws its own top divider, so stacked rows get one line between them.
        HorizontalDivider(color = Color(0xFFEFEFEF))
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LocalizedText(text = label, color = WorkbenchSecondary, fontSize = 13.sp)
            // Takes all leftover width, keeping the label at the start and the content at the end.
            Spacer(Modifier.weight(1f))
            content()
        }
    }
}
