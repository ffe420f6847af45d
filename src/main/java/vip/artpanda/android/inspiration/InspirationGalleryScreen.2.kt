package vip.artpanda.android.inspiration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.localizedSemantics

/**
 * One row of the group list. A null id stands for the "all" entry: it is passed to onSelect
 * unchanged and tagged "gallery.group.all". With enabled false, taps are ignored but the selected
 * look still shows.
 */
@Composable
private fun GalleryGroup(
    title: String,
    id: String?,
    selected: Boolean,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    // No ripple is drawn (indication = null), so the white background and side bar alone mark
    // selection.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = { onSelect(id) },
            )
            .localizedSemantics { this.selected = selected }
            .testTag("gallery.group.${id ?: "all"}"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 5.dp),
            color = if (selected) ArtpandaColors.text else ArtpandaColors.secondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Drawn after the text, so the 3×20 dp bar sits at the row's start edge, vertically
        // centred.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(width = 3.dp, height = 20.dp)
                    .background(Color.Black, CircleShape),
            )
        }
    }
}

/**
 * Pill-shaped category chip. A null id works as in GalleryGroup and is tagged
 * "gallery.category.all".
 */
@Composable
private fun GalleryCategory(
    title: String,
    id: String?,
    selected: Boolean,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    // clip comes before background so the fill is rounded. Padding comes after clickable so the
    // whole pill, padding included, takes taps.
    Text(
        title,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) Color.Black else Color(0xFFF2F2F2))
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = { onSelect(id) },
            )
            .localizedSemantics { this.selected = selected }
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag("gallery.category.${id ?: "all"}"),
        color = if (selected) Color.White else ArtpandaColors.text,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        maxLines = 1,
    )
}
