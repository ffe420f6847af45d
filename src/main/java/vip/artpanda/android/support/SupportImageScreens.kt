/*
 * Shows one chat image message as a sized bubble with an async-loaded bitmap and a full-screen
 * preview dialog. The caller's suspend loader fills per-message state. That state holds the
 * bitmap, the failure flag, a retry counter and the preview flag, and the bubble reads it to show
 * a spinner, a retry button or the image. Tapping a loaded image sets the preview flag, which
 * opens the private dialog composable, and closing the dialog clears the flag.
 */
package vip.artpanda.android.support

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vip.artpanda.android.R
import java.util.concurrent.CancellationException

@Composable
fun SupportImageMessage(
    message: SupportMessage,
    loadImage: suspend (SupportMessage) -> Bitmap?,
    readArea: @Composable () -> Modifier,
) {
    // Throws IllegalArgumentException when the message carries no image, so callers must pass only
    // image messages.
    val image = requireNotNull(message.image)
    // Keeps the running effect pointed at the newest loader without restarting it when the lambda
    // changes.
    val currentLoader by rememberUpdatedState(loadImage)
    // All four states are keyed on message.key, so they reset when the composable is reused for
    // another message.
    var bitmap by remember(message.key) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(message.key) { mutableStateOf(false) }
    var generation by remember(message.key) { mutableIntStateOf(0) }
    var preview by remember(message.key) { mutableStateOf(false) }
    // The effect restarts when the key, the URL or the retry counter changes; bumping generation
    // is the only way to retry.
    LaunchedEffect(message.key, image.url, generation) {
        // Skips the load when a bitmap is already held.
        if (bitmap != null) return@LaunchedEffect
        failed = false
        try {
            bitmap = currentLoader(message)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other loader error switches the box to the retry button.
            failed = true
        }
    }
    val description = stringResource(if (message.fromStaff) R.string.support_image_staff else R.string.support_image_user)
    val openAction = stringResource(R.string.support_image_open)
    val loadingLabel = stringResource(R.string.support_image_loading)
    // The small 4dp corner sits on the sender's side: top-start for staff next to the headset
    // avatar, top-end for the user.
    val shape = if (message.fromStaff) {
        RoundedCornerShape(topStart = 4.dp, topEnd = 17.dp, bottomEnd = 17.dp, bottomStart = 17.dp)
    } else {
        RoundedCornerShape(topStart = 17.dp, topEnd = 4.dp, bottomEnd = 17.dp, bottomStart = 17.dp)
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.fromStaff) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        // Width is 76% of the row, capped at 228dp; for example, a 360dp row gives 273.6dp, which
        // is capped to 228dp.
        val width = (maxWidth * 0.76f).coerceAtMost(228.dp)
        // Aspect ratio from the image metadata; for example, 1200x800 gives 1.5, so height is
        // 228/1.5 = 152dp.
        val ratio = image.width.toFloat() / image.height.toFloat()
        // Height is clamped to 84–210dp; a 800x1600 image (ratio 0.5) would want 456dp and is cut
        // to 210dp.
        val height = (width / ratio).coerceIn(84.dp, 210.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (message.fromStaff) {
                Box(Modifier.size(30.dp).background(Color(0xFFF4F4F4), shape = CircleShape), contentAlignment = Alignment.Center) {
                    Icon(painter = painterResource(R.drawable.support_headset), contentDescription = null, modifier = Modifier.size(19.dp), tint = SupportSecondary)
                }
            }
            Column(
                horizontalAlignment = if (message.fromStaff) Alignment.Start else Alignment.End,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    modifier = Modifier.size(width, height).clip(shape).background(Color(0xFFF4F4F4)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A local copy lets the delegated state be smart-cast to non-null.
                    val loadedBitmap = bitmap
                    if (loadedBitmap != null) {
                        Image(
                            loadedBitmap.asImageBitmap(),
                            description,
                            modifier = Modifier.fillMaxSize().then(readArea()).testTag("support.image.${message.key}").clickable(role = Role.Button, onClickLabel = openAction) { preview = true },
                            contentScale = ContentScale.Fit,
                        )
                    } else if (failed) {
                        // Incrementing generation re-keys the LaunchedEffect above, and the effect
                        // first clears failed.
                        TextButton(onClick = { generation += 1 }, modifier = Modifier.heightIn(min = 48.dp)) { Text(text = stringResource(R.string.support_image_load_retry), color = SupportInk) }
                    } else {
                        CircularProgressIndicator(Modifier.size(22.dp).semantics { contentDescription = loadingLabel }, color = SupportSecondary, strokeWidth = 2.dp)
                    }
                }
                val configuration = LocalConfiguration.current
                // Uses the first configured locale to format the sent time.
                val timeLocale = configuration.locales[0]
                Text(SupportProtocol.localTime(message.sentAt, timeLocale), color = SupportSecondary, fontSize = 12.sp)
            }
        }
    }
    // The dialog is composed only while preview is set and a bitmap exists.
    bitmap?.takeIf { preview }?.let { value ->
        SupportImagePreview(value, description, onClose = { preview = false })
    }
}

@Composable
private fun SupportImagePreview(bitmap: Bitmap, description: String, onClose: () -> Unit) {
    // Turns off the platform width limit so the dialog can fill the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color(0xFF181818)).windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.TopStart) {
            // The 56dp vertical padding keeps the image clear of the 48dp close button in the
            // top-end corner.
            Image(bitmap.asImageBitmap(), description, modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 56.dp), contentScale = ContentScale.Fit)
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).size(48.dp).testTag("support.image.preview.close")) {
                Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.support_close), tint = Color.White)
            }
        }
    }
}
