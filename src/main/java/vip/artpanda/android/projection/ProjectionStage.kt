/*
 * Shows the projection editor's preview stage, draws the prepared artwork and corner guides on a
 * Canvas, and turns touches into edits. The state and actions are wrapped in updated-state holders
 * and read by one remembered ProjectionEditorGestures, so the long-running pointer loop always
 * sees the newest draft values and callbacks. Each gesture is decided by its first finger: it
 * either drags corner handles, when corner correction is on and the touch lands on a handle, or it
 * pans and pinches. Both paths end in gestures.finish(). Overlays add an artwork picker, a loading
 * or failure notice, and accessible corner buttons sized like the touch targets.
 */
package vip.artpanda.android.projection

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

@Composable
internal fun ProjectionStage(
    state: ProjectionEditorState,
    actions: ProjectionEditorActions,
    layout: ProjectionEditorLayout,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    // Updated-state holders let the lambdas below read the current state and actions without
    // recreating the gesture helper or restarting the pointer coroutine.
    val latestState by rememberUpdatedState(state)
    val latestActions by rememberUpdatedState(actions)
    // This is remembered with no keys, so it is built once per composition; its lambdas still read
    // fresh values through latestState and latestActions.
    val gestures = remember {
        ProjectionEditorGestures(
            values = { latestState.draft.values },
            apply = { values -> latestActions.apply(values) },
            begin = { latestActions.begin() },
            end = { latestActions.end() },
            scalingEnabled = { latestState.proportionalScaling },
        )
    }
    // If the stage leaves composition in the middle of a gesture, that gesture still gets its
    // finish() call.
    DisposableEffect(gestures) {
        onDispose { gestures.finish() }
    }
    BoxWithConstraints(
        modifier = modifier
            .background(ProjectionMatte)
            .testTag("projection.stage.fixed"),
        contentAlignment = Alignment.Center,
    ) {
        // The side is in dp: the smaller of the padded width and padded height, at least 1,
        // rounded to a whole dp. With maxWidth 400, horizontalPadding 16, maxHeight 900 and
        // previewVerticalPadding 24, it is min(368, 852) = 368.
        val side = minOf(
            maxWidth.value - layout.horizontalPadding * 2,
            maxHeight.value - layout.previewVerticalPadding * 2,
        ).coerceAtLeast(1.0).roundToInt().toDouble()
        // With artwork the preview is 640:480, so a 368 dp side gives a height of 276 dp; without
        // artwork it stays square.
        val previewHeight = if (state.hasArtwork) {
            480 * side / 640
        } else {
            side
        }
        // These are in pixels because pointer positions and deltas arrive in pixels; at density 3,
        // 368 by 276 dp becomes 1104 by 828 px.
        val screenWidth = side * density
        val screenHeight = previewHeight * density
        // These keys restart the pointer coroutine when the mode or geometry changes; everything
        // else is read through latestState while the coroutine runs.
        val gestureModifier = Modifier.pointerInput(
            state.cornerCorrection,
            state.proportionalScaling,
            state.hasArtwork,
            state.canAdjust,
            side,
            previewHeight,
        ) {
            // With adjustment off, no gesture is handled here, so touches only reach the child
            // overlays.
            if (!state.canAdjust) return@pointerInput
            awaitEachGesture {
                // Setting requireUnconsumed to false lets a gesture start even if a child has
                // already consumed the down event.
                val initialDown = awaitFirstDown(requireUnconsumed = false)
                try {
                    // Dividing by density puts the touch in dp, the same units that placements
                    // uses.
                    val startLocal = initialDown.position / density
                    val startsOnCorner = if (!latestState.cornerCorrection) {
                        false
                    } else {
                        val placements = ProjectionPreviewDrawing.placements(
                            latestState.draft.values,
                            side,
                            previewHeight,
                        )
                        // The hit box is a square of side max(44, 120 × scale) around each handle,
                        // and handles with a non-positive scale are ignored. A scale of 0.2 gives
                        // 24, which is raised to the 44 floor (half 22); a scale of 0.5 gives 60
                        // (half 30).
                        placements.any { placement ->
                            val half = maxOf(44.0, 120 * placement.scale) / 2
                            placement.scale > 0 &&
                                abs(startLocal.x - placement.center.x) <= half &&
                                abs(startLocal.y - placement.center.y) <= half
                        }
                    }
                    if (startsOnCorner) {
                        // This maps each active pointer to the corner it holds, so several fingers
                        // can drag different corners at once.
                        val drags = linkedMapOf<PointerId, Drag>()
                        fun beginDrag(change: PointerInputChange) {
                            // After the selected corner, the other corners are tried from the
                            // highest index down; with corner 1 selected, the order is 1, 3, 2, 0.
                            val latest = latestState
                            val placements = ProjectionPreviewDrawing.placements(latest.draft.values, side, previewHeight)
                            val point = change.position / density
                            // The selected corner is tried first when touch targets overlap.
                            val hit = (0 until 4)
                                .sortedBy { if (it == latest.selectedCorner) 1 else 0 }
                                .asReversed()
                                .firstOrNull { index ->
                                    val placement = placements[index]
                                    // This uses the same box as the start test, and it skips a
                                    // corner another pointer already holds, so two fingers never
                                    // drag the same corner.
                                    val half = maxOf(44.0, 120 * placement.scale) / 2
                                    placement.scale > 0 &&
                                        abs(point.x - placement.center.x) <= half &&
                                        abs(point.y - placement.center.y) <= half &&
                                        drags.values.none { it.index == index }
                                }
                            if (hit != null) {
                                // A hit selects the corner and records the pointer's starting
                                // pixel position. A zero-delta corner call then starts the drag
                                // from where the corner is now.
                                latestActions.corner(hit)
                                drags[change.id] = Drag(hit, change.position)
                                gestures.corner(hit, 0.0, 0.0, screenWidth, screenHeight)
                                change.consume()
                            }
                        }
                        // The first finger is known to be over some handle, but it is hit-tested
                        // again here so the overlap order decides which corner it takes.
                        beginDrag(initialDown)
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.forEach { change ->
                                if (change.pressed && !change.previousPressed) {
                                    // A finger that lands later in the same gesture can pick up
                                    // another free corner.
                                    beginDrag(change)
                                }
                            }
                            event.changes.forEach { change ->
                                val drag = drags[change.id] ?: return@forEach
                                if (change.pressed) {
                                    // The delta is the total since this pointer's own origin, not
                                    // the change since the last event. An origin of (100, 100) and
                                    // a position of (130, 90) give (30, −10) px.
                                    val delta = change.position - drag.origin
                                    latestActions.corner(drag.index)
                                    gestures.corner(
                                        drag.index,
                                        delta.x.toDouble(),
                                        delta.y.toDouble(),
                                        screenWidth,
                                        screenHeight,
                                    )
                                } else {
                                    // Lifting a finger ends only its own corner and frees that
                                    // corner for other pointers.
                                    gestures.endCorner(drag.index)
                                    drags.remove(change.id)
                                }
                                change.consume()
                            }
                            // The gesture ends once no pointer is pressed; the finally block then
                            // calls finish().
                            if (event.changes.none { it.pressed }) break
                        }
                    } else {
                        // In the pan and pinch path, the pan is measured from panOrigin, and zoom
                        // builds up over one stretch of pinching.
                        var panOrigin = initialDown.position
                        var pinching = false
                        var panning = false
                        var zoom = 1.0
                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            // Two or more pressed fingers make a pinch. Zoom restarts at 1.0 when
                            // a pinch begins and then multiplies by each event's factor; factors
                            // of 1.1 then 1.05 send a running value of 1.155.
                            if (pressed.size >= 2) {
                                if (!pinching) {
                                    pinching = true
                                    panning = false
                                    zoom = 1.0
                                }
                                zoom *= event.calculateZoom()
                                gestures.pinch(zoom)
                                event.changes.forEach { it.consume() }
                            } else if (pressed.size == 1) {
                                val change = pressed.single()
                                // When a pinch drops back to one finger, the pan origin moves to
                                // that finger. Since panning was cleared, the slop threshold
                                // applies again, so leftover finger movement does not jump the
                                // artwork.
                                if (pinching) {
                                    gestures.endPinch()
                                    pinching = false
                                    panOrigin = change.position
                                }
                                val delta = change.position - panOrigin
                                // The slop is 8 dp in pixels, which is 24 px at density 3. Once it
                                // has been passed, every later move is applied even if it is
                                // small, and it is measured from panOrigin.
                                if (panning || delta.getDistance() >= 8 * density) {
                                    panning = true
                                    gestures.pan(delta.x.toDouble(), delta.y.toDouble(), screenWidth, screenHeight)
                                    change.consume()
                                }
                            }
                            // A single release of all fingers ends the gesture; movement with no
                            // pressed finger is ignored.
                            if (event.changes.none { it.pressed }) break
                        }
                    }
                } finally {
                    // The finally block runs on a normal end and also on cancellation, such as a
                    // key-driven restart, so the helper is always closed.
                    gestures.finish()
                }
            }
        }

        // The gesture modifier comes after the clip, so touches are handled over the rounded
        // preview area.
        Box(
            modifier = Modifier
                .size(side.dp, previewHeight.dp)
                .clip(RoundedCornerShape(12.dp))
                .then(gestureModifier)
                .then(
                    if (state.hasArtwork) {
                        // The border is drawn only when artwork exists; the empty square has none.
                        Modifier.border(1.dp, Color(0xFF4D5561), RoundedCornerShape(12.dp))
                    } else {
                        Modifier
                    },
                )
                .testTag("projection.canvas"),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawIntoCanvas { canvas ->
                    val native = canvas.nativeCanvas
                    // The save and restoreToCount pair keeps the density scale from leaking.
                    // Scaling by density lets the drawing helpers work in dp, the same units as
                    // placements.
                    val save = native.save()
                    try {
                        native.scale(density, density)
                        // Artwork is drawn only once a prepared bitmap is available; until then
                        // only the overlays below are visible.
                        state.preparedImage?.let { bitmap ->
                            ProjectionPreviewDrawing.drawArtwork(
                                canvas = native,
                                artwork = bitmap,
                                values = state.draft.values,
                                width = side,
                                height = previewHeight,
                            )
                        }
                        // Guides draw over the artwork, and only in corner-correction mode.
                        if (state.cornerCorrection && state.hasArtwork) {
                            ProjectionPreviewDrawing.drawGuides(
                                canvas = native,
                                values = state.draft.values,
                                selected = state.selectedCorner,
                                width = side,
                                height = previewHeight,
                            )
                        }
                    } finally {
                        native.restoreToCount(save)
                    }
                }
            }

            // These overlays are exclusive: with no artwork the picker is shown, and with artwork
            // that is not yet prepared a progress or failure notice is shown.
            if (!state.hasArtwork) {
                // The picker is not clickable while a removal is in progress.
                Column(
                    modifier = Modifier
                        .heightIn(min = 88.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = !state.removing, onClick = actions.choose)
                        .padding(horizontal = 20.dp, vertical = 18.dp)
                        .testTag("projection.empty-artwork"),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ProjectionGlyph(
                        icon = R.drawable.v1_projection_image,
                        size = 36.dp,
                        tint = Color(0xFFF4F5F7),
                    )
                    LocalizedText(
                        text = "选择图片开始投图",
                        color = Color(0xFFF4F5F7),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else if (state.preparedImage == null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Failure shows a broken-image icon; otherwise a spinner shows while
                    // preparation is still running.
                    if (state.preparationFailed) {
                        LocalizedIcon(
                            imageVector = Icons.Default.BrokenImage,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color.White,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                    // Failure takes priority, then the line-art message if that effect is enabled,
                    // then the general preparing message.
                    LocalizedText(
                        text = when {
                            state.preparationFailed -> "画面加载失败"
                            state.draft.values.effect.isEnabled(ProjectionArtworkEffect.LINE_ART) -> "正在转换线稿…"
                            else -> "正在准备画面…"
                        },
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
            }

            // These invisible boxes give the corner handles accessibility and test hooks. They use
            // the same size formula as the touch hit test, and the selected one is stacked on top.
            if (state.cornerCorrection && state.hasArtwork) {
                val placements = ProjectionPreviewDrawing.placements(state.draft.values, side, previewHeight)
                placements.forEachIndexed { index, placement ->
                    if (placement.scale > 0) {
                        val size = maxOf(44.0, 120 * placement.scale)
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset {
                                    // The offset is the handle's top-left corner converted to
                                    // pixels. A center of (100, 80) dp with a size of 44 gives
                                    // (78, 58) dp, which is (234, 174) px at density 3.
                                    IntOffset(
                                        (((placement.center.x - size / 2) * density).roundToInt()),
                                        (((placement.center.y - size / 2) * density).roundToInt()),
                                    )
                                }
                                .size(size.dp)
                                .zIndex(if (index == state.selectedCorner) 2f else 1f)
                                .localizedSemantics(mergeDescendants = false) {
                                role = Role.Button
                                // ProjectionCornerTitles is indexed by corner index, so it must
                                // hold at least four titles.
                                contentDescription = "${ProjectionCornerTitles[index]}校正点"
                                selected = index == state.selectedCorner
                                // Activating the button only selects the corner and returns true
                                // to report the action as handled.
                                onClick {
                                    actions.corner(index)
                                    true
                                }
                            }.testTag("projection.corner.$index"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds the corner a pointer is dragging and that pointer's starting position in pixels, which is
 * the base for the cumulative drag deltas.
 */
private data class Drag(val index: Int, val origin: Offset)
