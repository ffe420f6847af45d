/*
 * Provides the composables for the hotspot connection flow: a shared header and pill-shaped
 * primary button, a manual SSID form, a device switcher list and a status card with an animated
 * signal. HotspotPolicy.manualSsid validates the typed name and yields the SSID passed to
 * onConnect. HotspotDeviceSelection turns the known list and the current SSID into rows and
 * connect targets, and HotspotPresentation supplies the status card's title and detail. Callers
 * hold the hotspot state and receive user intents through the callbacks. HotspotSignal keeps its
 * own frame-timed clock, which runs only while the lifecycle is at least STARTED, system animators
 * are enabled and the phase is idle or busy.
 */
package vip.artpanda.android.projector

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlin.math.sin
import vip.artpanda.android.R
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("取消")
    }

/**
 * The placeholder names the two prefix forms that the manual form's validation message asks for.
 */
internal val hotspotNamePlaceholder: @Composable () -> Unit = { LocalizedText("YM-… 或 YM_…") }

internal val manualHotspotNameButtonContent: @Composable RowScope.() -> Unit = {
        LocalizedText("手动输入热点名称", color = ArtpandaColors.secondary)
    }

internal val changeDeviceButtonContent: @Composable RowScope.() -> Unit = {
                LocalizedText("更换设备", color = ArtpandaColors.secondary)
            }

/**
 * The cancel button is aligned to the start. The title is centred across the full width with 68dp
 * horizontal padding, so a long title wraps before it runs under the cancel button.
 */
@Composable
internal fun HotspotHeader(title: String, onCancel: () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp), contentAlignment = Alignment.TopStart) {
        TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.CenterStart)) {
            LocalizedText("取消", fontSize = 17.sp)
        }
        LocalizedText(
            title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 68.dp),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A full-width pill button at least 52dp tall. The disabled colours are set explicitly, so an
 * invalid form shows a light grey button with secondary-coloured text instead of the theme's
 * disabled look.
 */
@Composable
internal fun HotspotPrimary(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = ArtpandaColors.text,
            disabledContainerColor = Color(0xFFF2F2F2),
            disabledContentColor = ArtpandaColors.secondary,
        ),
    ) {
        LocalizedText(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/**
 * A stateless form: the caller holds ssid and receives every keystroke through onSsid. valid is
 * the SSID returned by HotspotPolicy.manualSsid, or null. The Go key and the connect button both
 * call connect, which does nothing while valid is null. systemSettingsRequired replaces the
 * password note with an instruction to join in system Wi-Fi settings.
 */
@Composable
internal fun HotspotManualContent(
    ssid: String,
    onSsid: (String) -> Unit,
    onConnect: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    systemSettingsRequired: Boolean = false,
    requestFocus: Boolean = true,
) {
    val valid = HotspotPolicy.manualSsid(ssid)
    val focus = remember { FocusRequester() }
    // Remembered with valid and onConnect as keys, so the lambda given to the keyboard action and
    // to the button is rebuilt whenever either changes and never calls an older callback or SSID.
    val connect = remember(valid, onConnect) { { if (valid != null) onConnect(valid) } }
    // Keyed on requestFocus, so focus is requested when the form enters composition with
    // requestFocus true, and again if it changes from false to true.
    LaunchedEffect(requestFocus) {
        if (requestFocus) focus.requestFocus()
    }
    Column(modifier.fillMaxWidth()) {
        HotspotHeader("手动连接热点", onCancel)
        // weight(1f) gives the scrolling body whatever height the header and bottom action column
        // leave, which keeps the connect button fixed below it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            LocalizedText("输入设备热点名称", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            LocalizedText(
                "按投影仪显示的名称完整输入，只连接你指定的设备。",
                color = ArtpandaColors.secondary,
                fontSize = 14.sp,
            )
            TextField(
                value = ssid,
                onValueChange = onSsid,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                textStyle = TextStyle(fontSize = 17.sp),
                placeholder = { LocalizedText("例如 YM-CA21920C5342C") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF2F2F2),
                    unfocusedContainerColor = Color(0xFFF2F2F2),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { connect() }),
            )
            // The hint needs non-empty input that fails validation, so an empty field shows no
            // error.
            if (ssid.isNotEmpty() && valid == null) {
                LocalizedText(
                    "请输入以 YM- 或 YM_ 开头的完整名称，不能只有前缀。",
                    color = ArtpandaColors.secondary,
                    fontSize = 13.sp,
                )
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LocalizedIcon(Icons.Outlined.Lock, null, modifier = Modifier.size(18.dp), tint = ArtpandaColors.secondary)
                LocalizedText(
                    if (systemSettingsRequired) {
                        "此系统请在系统 Wi-Fi 中连接投影仪热点，返回后检查当前连接。"
                    } else {
                        "默认密码已配置，无需另外输入"
                    },
                    color = ArtpandaColors.secondary,
                    fontSize = 13.sp,
                )
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Enabled only when validation produced an SSID. connect repeats the null check, so
            // the Go key follows the same rule.
            HotspotPrimary("连接热点", onClick = connect, enabled = valid != null)
            LocalizedText(
                "手机将切换到设备 Wi-Fi，期间可能无法上网",
                color = ArtpandaColors.secondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Lists known SSIDs through HotspotDeviceSelection, which is rebuilt when known or current
 * changes. The current device's row cannot be clicked. Other rows resolve their SSID through
 * choice.target and call onSelect only when the target is non-null. An empty list shows a prompt
 * to search instead of rows.
 */
@Composable
internal fun HotspotDeviceSwitcher(
    known: List<String>,
    current: String?,
    onSelect: (String) -> Unit,
    onSearch: () -> Unit,
    onManual: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val choice = remember(known, current) { HotspotDeviceSelection(known, current) }
    Column(modifier.fillMaxWidth()) {
        HotspotHeader("更换设备", onCancel)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            LocalizedText("选择另一台投影仪，原设备记录会保留。", color = ArtpandaColors.secondary, fontSize = 14.sp)
            if (choice.ssids.isEmpty()) {
                LocalizedText(
                    "还没有已添加的投影仪，请搜索新设备。",
                    Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                Column(
                    Modifier.clip(RoundedCornerShape(22.dp)).background(Color(0xFFF4F4F4)),
                ) {
                    choice.ssids.forEachIndexed { index, ssid ->
                        val isCurrent = ssid == choice.currentSsid
                        // One remembered click lambda per row, keyed by choice, ssid and onSelect,
                        // so a row gets a new lambda only when one of those changes.
                        val selectItem = remember(choice, ssid, onSelect) {
                            {
                                val target = choice.target(ssid)
                                if (target != null) onSelect(target)
                            }
                        }
                        // For the current row, then(Modifier) adds nothing, so that row has no
                        // click handling and no ripple.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .then(if (isCurrent) Modifier else Modifier.clickable(onClick = selectItem))
                                .heightIn(min = 80.dp)
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Image(
                                painterResource(R.drawable.product_projector_model_tab),
                                contentDescription = null,
                                modifier = Modifier.size(width = 32.dp, height = 46.dp),
                                colorFilter = ColorFilter.tint(ArtpandaColors.text),
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(ssid, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                // The current row uses green status text and a check icon. The
                                // others use secondary text and a forward chevron.
                                LocalizedText(
                                    if (isCurrent) "当前设备 · 热点已连接" else "已添加 · 点按连接",
                                    color = if (isCurrent) Color(0xFF278A56) else ArtpandaColors.secondary,
                                    fontSize = 12.sp,
                                )
                            }
                            LocalizedIcon(
                                if (isCurrent) Icons.Outlined.CheckCircle else Icons.AutoMirrored.Outlined.ArrowForwardIos,
                                null,
                                modifier = Modifier.size(if (isCurrent) 20.dp else 13.dp),
                                tint = if (isCurrent) Color(0xFF278A56) else ArtpandaColors.secondary,
                            )
                        }
                        // Dividers go only between rows, not after the last one, and are indented
                        // 64dp from the start.
                        if (index < choice.ssids.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 64.dp),
                                color = ArtpandaColors.line,
                            )
                        }
                    }
                }
            }
        }
        // Search and manual connection sit outside the scroll area, so they stay visible however
        // long the list is.
        Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
            HotspotPrimary("搜索新设备", onClick = onSearch)
            TextButton(onClick = onManual, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                LocalizedText("手动连接", fontSize = 15.sp)
            }
        }
    }
}

/**
 * Maps the phase to the primary label; while busy, a cancel button replaces the primary button.
 * For example, FAILED with no selectedSsid offers to add a device, and FAILED with one offers to
 * reconnect to it. UNAVAILABLE offers manual name entry when access is UNSUPPORTED and opening
 * settings otherwise. Any phase not listed falls back to the add-device label. The switch-device
 * button appears whenever connectedSsid is non-null, busy or not.
 */
@Composable
internal fun HotspotStatusCard(
    state: HotspotUiState,
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
    onSwitch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = HotspotPresentation.title(state)
    val detail = HotspotPresentation.detail(state)
    val primary = when (state.phase) {
        HotspotPhase.SEARCH_FAILED -> "重新搜索"
        HotspotPhase.FAILED -> if (state.selectedSsid == null) "添加设备" else "重新连接这台设备"
        HotspotPhase.JOINED -> "核验并连接设备"
        HotspotPhase.UNAVAILABLE -> if (state.access == HotspotAccess.UNSUPPORTED) "手动输入热点名称" else "打开设置"
        else -> "添加设备"
    }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xFFF8F8F8))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HotspotSignal(state.phase)
        LocalizedText(
            title,
            Modifier.padding(top = 18.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The 38dp minimum height reserves space for the detail, so a short detail does not pull
        // the buttons upward.
        LocalizedText(
            detail,
            Modifier
                .padding(top = 8.dp)
                .heightIn(min = 38.dp),
            color = ArtpandaColors.secondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(17.dp))
        if (state.busy) {
            TextButton(onClick = onCancel, Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                // SELECTING gets the cancel-search label; every other busy phase gets the
                // cancel-connection label.
                LocalizedText(
                    if (state.phase == HotspotPhase.SELECTING) "取消搜索" else "取消连接",
                    color = ArtpandaColors.secondary,
                    fontSize = 17.sp,
                )
            }
        } else {
            HotspotPrimary(primary, onClick = onPrimary)
        }
        if (state.connectedSsid != null) {
            TextButton(onClick = onSwitch, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                LocalizedText("更换设备", fontSize = 15.sp)
            }
        }
    }
}

/**
 * Draws a soft filled circle with the Wi-Fi icon, or a check when JOINED, plus two expanding rings
 * while busy. busy covers SELECTING, JOINING and VERIFYING. The clock advances only while running
 * is true, and the filled circle pulses only in IDLE.
 */
@Composable
private fun HotspotSignal(phase: HotspotPhase) {
    val owner = LocalLifecycleOwner.current
    // currentStateAsState recomposes this function when the lifecycle moves. When the screen drops
    // below STARTED, running becomes false and the effect below cancels its loop.
    val lifecycle by owner.lifecycle.currentStateAsState()
    val busy = phase == HotspotPhase.SELECTING || phase == HotspotPhase.JOINING || phase == HotspotPhase.VERIFYING
    // ValueAnimator.areAnimatorsEnabled returns false when the system animator duration scale is
    // zero, which keeps the clock stopped in that case.
    val running = ValueAnimator.areAnimatorsEnabled() &&
        lifecycle.isAtLeast(Lifecycle.State.STARTED) &&
        (busy || phase == HotspotPhase.IDLE)
    // Elapsed seconds since the loop started. Only the draw lambda reads it, so each tick redraws
    // the canvas without recomposing this function.
    val time = remember { mutableDoubleStateOf(0.0) }
    LaunchedEffect(running) {
        // When running turns false, the clock resets to 0, so the next run starts both animations
        // from their first phase.
        if (!running) {
            time.doubleValue = 0.0
            return@LaunchedEffect
        }
        // The first frame's timestamp is the origin, and each tick stores the seconds since then;
        // a frame 2.5e9 ns later stores 2.5. The delay caps updates near 24 per second, even when
        // frames arrive faster.
        val start = withFrameNanos { it }
        while (true) {
            time.doubleValue = (withFrameNanos { it } - start) / 1_000_000_000.0
            // Updates the elapsed time about 24 times per second.
            delay(1_000L / 24L)
        }
    }
    Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
        // Remembered with phase, running and busy as keys. time is read inside the lambda at draw
        // time, so it does not need to be a key.
        val drawSignal = remember<DrawScope.() -> Unit>(phase, running, busy) {
            {
                // Maps a sine wave from -1..1 to 0..1, with a period of 4.8 seconds (2π divided by
                // π/2.4). At t = 1.2 the sine is 1, so value is 1.
                val value = (sin(time.doubleValue * Math.PI / 2.4) + 1.0) / 2.0
                // While idle and running, alpha follows value between 0.025 and 0.047. Every other
                // case uses a fixed 0.035.
                val fill = if (phase == HotspotPhase.IDLE && running) {
                    (0.025 + 0.022 * value).toFloat()
                } else {
                    0.035f
                }
                // The 36dp radius fills the 72dp box. The canvas is 110dp, so the rings can draw
                // past the box edge.
                drawCircle(Color.Black.copy(alpha = fill), radius = 36.dp.toPx())
                if (busy) repeat(2) { index ->
                    val progress = if (running) (time.doubleValue / 1.8 + index / 2.0) % 1.0 else index / 2.0
                    // The radius grows from 35dp to 54dp (108dp across, inside the 110dp canvas)
                    // while alpha fades from 0.15 to 0.
                    drawCircle(
                        color = ArtpandaColors.text.copy(alpha = (0.15 * (1.0 - progress)).toFloat()),
                        radius = (35 + 19 * progress).toFloat().dp.toPx(),
                        style = Stroke(1.dp.toPx()),
                    )
                }
            }
        }
        Canvas(Modifier.size(110.dp), onDraw = drawSignal)
        // The check icon is 29dp, slightly smaller than the 32dp Wi-Fi icon, and both are drawn at
        // 78% opacity over the circle.
        LocalizedIcon(
            if (phase == HotspotPhase.JOINED) Icons.Outlined.Check else Icons.Outlined.Wifi,
            null,
            modifier = Modifier.size(if (phase == HotspotPhase.JOINED) 29.dp else 32.dp),
            tint = ArtpandaColors.text.copy(alpha = 0.78f),
        )
    }
}
