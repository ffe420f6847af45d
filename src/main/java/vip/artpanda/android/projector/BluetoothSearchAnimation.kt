/*
 * Draws an animated scanning graphic: six filled wave shapes on a canvas behind a white disc that
 * holds the Bluetooth glyph and sits over a blurred blue halo. A frame-clock loop advances a
 * shared elapsed-seconds state, and each recomposition passes that time to BluetoothScanMotion for
 * per-wave and core values. fixedTime replaces the clock, and reduced motion stops the loop. The
 * 280-unit artwork coordinates are mapped onto the canvas by the two extension helpers at the end.
 */
package vip.artpanda.android.projector

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos
import vip.artpanda.android.R

@Composable
fun BluetoothSearchAnimation(
    modifier: Modifier = Modifier,
    fixedTime: Double? = null,
    reducedMotion: Boolean = false,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is zero,
    // so that setting also counts as reduced motion.
    val reduced = reducedMotion || !ValueAnimator.areAnimatorsEnabled()
    // Remembered, so elapsed time survives both recomposition and restarts of the effect below.
    val time = remember { mutableDoubleStateOf(0.0) }

    // Changing any key cancels the running loop and starts a new one, so leaving STARTED stops the
    // clock.
    LaunchedEffect(fixedTime, reduced, lifecycleState) {
        if (fixedTime != null || reduced || !lifecycleState.isAtLeast(Lifecycle.State.STARTED)) return@LaunchedEffect
        // Resuming from the stored value means that after a pause the animation continues instead
        // of jumping back to zero.
        val initial = time.doubleValue
        val start = withFrameNanos { it }
        while (true) {
            // Frame nanoseconds are converted to seconds; for example, initial 2.0 with 1.5e9 ns
            // since start gives 3.5.
            time.doubleValue = initial + withFrameNanos { (it - start) / 1_000_000_000.0 }
            // Limits state writes to at most one per 32 ms plus the wait for the next frame.
            delay(32)
        }
    }

    // Reading the state here makes this composable recompose on every clock update.
    val elapsed = fixedTime ?: time.doubleValue
    val core = BluetoothScanMotion.core(elapsed, reduced)
    val blue = Color(0xFF4A8BF2)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Later indices are drawn over earlier ones.
            for (index in 0 until 6) {
                val wave = BluetoothScanMotion.wave(index, elapsed, reduced)
                // Every point goes through the same wave.scale mapping, so the whole outline
                // scales about the artwork centre.
                val path = Path().apply {
                    moveTo(wave.outline.start.x.canvasX(wave.scale, size.width), wave.outline.start.y.canvasY(wave.scale, size.height))
                    wave.outline.segments.forEach { segment ->
                        cubicTo(
                            segment.first.x.canvasX(wave.scale, size.width), segment.first.y.canvasY(wave.scale, size.height),
                            segment.second.x.canvasX(wave.scale, size.width), segment.second.y.canvasY(wave.scale, size.height),
                            segment.end.x.canvasX(wave.scale, size.width), segment.end.y.canvasY(wave.scale, size.height),
                        )
                    }
                    close()
                }
                drawPath(
                    path = path,
                    color = blue.copy(alpha = (0.34 * wave.opacity).toFloat()),
                )
            }
        }
        // One uniform scale applies to both the halo and the disc.
        Box(
            modifier = Modifier.graphicsLayer {
                scaleX = core.scale.toFloat()
                scaleY = scaleX
            },
            contentAlignment = Alignment.Center,
        ) {
            // The halo's own scale and alpha combine with the outer core scale.
            Box(
                modifier = Modifier
                    .size(116.dp)
                    .graphicsLayer {
                        scaleX = core.haloScale.toFloat()
                        scaleY = scaleX
                        alpha = core.haloOpacity.toFloat()
                    }
                    .blur(12.dp)
                    .background(blue.copy(alpha = 0.28f), CircleShape),
            )
            // Declared after the halo, so the disc is drawn over it.
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .background(Color.White, CircleShape)
                    .border(1.dp, Color(0xFFE4E4E4), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.bluetooth_permission_glyph),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color(0xFF151515),
                )
            }
        }
    }
}

// Scales a coordinate of the 280-unit artwork around its center (140) and maps it onto the canvas width.
private fun Double.canvasX(scale: Double, width: Float): Float {
    // For example, x=200 at scale 1.5 gives 230, which maps to 460 on a 560-pixel-wide canvas.
    val scaledX = 140.0 + (this - 140.0) * scale
    return (scaledX * width / 280).toFloat()
}

// Scales a coordinate of the 280-unit artwork around its center (140) and maps it onto the canvas height.
private fun Double.canvasY(scale: Double, height: Float): Float {
    // Height is mapped separately from width, so a non-square canvas stretches the artwork.
    val scaledY = 140.0 + (this - 140.0) * scale
    return (scaledY * height / 280).toFloat()
}
