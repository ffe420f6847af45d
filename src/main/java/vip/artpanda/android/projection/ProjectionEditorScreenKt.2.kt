package vip.artpanda.android.projection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedText

// The failure-feedback row of the projection editor screen: a failure title and message
// beside an optional Bluetooth retry button.

private val ProjectionMuted = Color(0xFF737373)

private val ProjectionAccent = Color(0xFFE2222D)

@Composable
private fun ProjectionFailureFeedback(
  failure: ProjectionFailurePresentation,
  enabled: Boolean,
  retry: (Boolean) -> Unit,
) {
  // The two paddings stack, so the row gets 20dp above and 8dp below.
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Weight gives the text column whatever width the retry button leaves, so long messages wrap
    // instead of pushing the button off the row.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      LocalizedText(
        failure.title,
        color = ProjectionAccent,
        fontSize = 12.sp,
      )
      LocalizedText(
        text = failure.message,
        color = ProjectionMuted,
        fontSize = 11.sp,
      )
    }
    if (failure.allowsBluetooth) {
      // This button always calls retry with true. The 44dp minimum height keeps the touch target
      // usable at this small font size.
      TextButton(
        onClick = { retry(true) },
        enabled = enabled,
        modifier = Modifier.heightIn(min = 44.dp),
      ) {
        LocalizedText("Use Bluetooth")
      }
    }
  }
}
