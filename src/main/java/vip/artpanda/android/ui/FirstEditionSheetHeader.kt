/*
 * Draws a bottom-sheet header: a centered drag-handle pill above a title row with a close button
 * at the end and an optional back button at the start. The title is centered across the whole row
 * and inset 44dp per side, the same width as the 44dp button boxes, so text does not run under
 * either button. One enabled flag drives both buttons' clickability. The back button appears only
 * when onBack is non-null.
 */
package vip.artpanda.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passing no onBack hides the back button. horizontalPadding applies only to the title row, not to
 * the drag handle above it.
 */
@Composable
fun FirstEditionSheetHeader(
    title: String,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
    enabled: Boolean = true,
    closeLabel: String = "关闭弹窗",
    backLabel: String = "返回上一级",
    closeIconSize: Dp = 21.dp,
    horizontalPadding: Dp = 9.dp,
) {
    Column(
        modifier = Modifier.testTag("sheet.header"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Drag handle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The handle pill is drawn only; no drag or click handling is attached here.
            // CircleShape on a 4dp-high box rounds its ends fully.
            Box(
                modifier = Modifier
                    .size(width = 58.dp, height = 4.dp)
                    .background(Color(0xFFC7C7C7), CircleShape),
            )
        }

        // The default TopStart alignment is overridden by each child's own align call, so the
        // title and the two buttons are placed independently over one another.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 43.dp)
                .padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 44dp insets stay even when onBack is null, so the title remains centered on the
            // row. For example, a 360dp row minus 2×9dp padding minus 2×44dp insets leaves 254dp
            // for the title.
            LocalizedText(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 44.dp)
                    .localizedSemantics {
                        // Marks the title as a heading in the semantics tree for accessibility
                        // services.
                        heading()
                    },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                maxLines = 2,
            )
            if (onBack != null) {
                // requiredSize keeps the 44dp touch box fixed even if the incoming constraints are
                // smaller.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .requiredSize(44.dp)
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                            onClick = onBack,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The auto-mirrored arrow flips to point the other way in right-to-left
                    // layouts.
                    LocalizedIcon(
                        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                        contentDescription = backLabel,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF151515),
                    )
                }
            }
            // Unlike the back button, the close button is always composed.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .requiredSize(44.dp)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClose,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The close icon's size comes from closeIconSize, while the back icon stays fixed
                // at 20dp.
                LocalizedIcon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = closeLabel,
                    modifier = Modifier.size(closeIconSize),
                    tint = Color(0xFF151515),
                )
            }
        }
    }
}
