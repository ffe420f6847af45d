package vip.artpanda.android.projector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import vip.artpanda.android.R

@Composable
private fun WorkbenchProjectorHero(
    mode: ProjectorProjectionMode?,
    switching: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit
) {
    val image = ImageBitmap.imageResource(R.drawable.v1_discovery_projector)
    val artwork: @Composable () -> Unit = {
        Canvas(Modifier.size(84.dp, 145.26605f.dp)) {
            drawImage(
                image = image,
                srcOffset = IntOffset(300, 53),
                srcSize = IntSize(654, 1131),
                dstSize = IntSize(size.width.toInt(), size.height.toInt())
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        // On narrow widths or with a large font scale the mode control sits beside the
        // artwork in a row instead of over its top end corner.
        if (mode != null && (maxWidth < 264.dp || LocalDensity.current.fontScale > 1.2f)) {
            // A minimum height rather than a fixed one lets the row grow when large text makes the
            // mode control taller than 170dp.
            Row(
                Modifier.fillMaxWidth().heightIn(170.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                artwork()
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    WorkbenchProjectionMode(mode, switching, enabled, onSelect)
                }
            }
        } else {
            Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.Center) {
                artwork()
                // With no mode, only the artwork is shown, always in this centred layout.
                mode?.let {
                    WorkbenchProjectionMode(it, switching, enabled, onSelect, Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }
}
