/*
 * Renders the card shown once a projector is connected: a scrolling column with artwork, the
 * device name, a status panel and optional messages, plus a full-width action button under it.
 * Every visible choice comes from PowerUiState and ConnectionWifiAction. power.action picks the
 * button's callback, label and tag, and wifiAction refines these only in the CONTINUE case. The
 * card is a ColumnScope extension, so the scrolling column can take weight(1f) while the button
 * sits below it outside the scroll. ConnectionStatusRow draws each status line, and
 * ConnectedProjectorImage crops a drawable onto a fixed-size canvas.
 */
package vip.artpanda.android.projector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.R
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

/**
 * Must be called inside a Column, because the inner column uses weight(1f) to take the space the
 * button leaves. wifiAction and wifiMessage only matter when power.action is CONTINUE.
 */
@Composable
internal fun ColumnScope.ConnectedProjectorCard(
    device: DiscoveredProjector,
    power: PowerUiState,
    onPowerOn: () -> Unit,
    onReadStatus: () -> Unit,
    wifiAction: ConnectionWifiAction,
    wifiMessage: String? = null,
    onContinue: () -> Unit,
) {
    val green = Color(0xFF167341)
    // True only while the power step has finished (CONTINUE) and the Wi-Fi step is still CHECKING.
    // It is merged into waiting, so the Wi-Fi query gets the same spinner and disabled button as a
    // power wait.
    val checkingWifi = power.action == ConnectionCardAction.CONTINUE &&
        wifiAction == ConnectionWifiAction.CHECKING
    // waiting drives the button's spinner and disabled state.
    val waiting = power.action == ConnectionCardAction.WAITING || checkingWifi
    // working is separate from waiting and reflects a power-on in progress. It changes the power
    // row text and the WAITING label, and it hides the re-read link.
    val working = power.polling || power.snapshot.phase == PowerPhase.WAITING
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 6.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .heightIn(min = 156.dp),
            contentAlignment = Alignment.Center,
        ) {
            ConnectedProjectorImage()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = device.name,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .background(Color(0xFFF6F7F8), RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ConnectionStatusRow("蓝牙", "已连接", green, true, "projector.connection.bluetooth")
            // The value is chosen in priority order. For example, with observed UNKNOWN and
            // polling true, the RUNNING check fails and working wins, so the row shows the
            // powering-on text and not UNKNOWN's title. The check icon and green color appear only
            // for RUNNING.
            ConnectionStatusRow(
                label = "电源",
                value = when {
                    power.observed == ObservedPower.RUNNING -> "已开机"
                    working -> "正在开机"
                    else -> power.observed.title
                },
                color = if (power.observed == ObservedPower.RUNNING) green else Color(0xFF151515),
                checked = power.observed == ObservedPower.RUNNING,
                tag = "projector.connection.power",
            )
        }
        power.message?.let { message ->
            LocalizedText(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = Color(0xFF777777),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // The re-read link needs a message, no power-on in progress, an UNKNOWN observed state
            // and no recorded failure. A failure suppresses it even when the state is still
            // unknown.
            if (!working &&
                power.observed == ObservedPower.UNKNOWN &&
                power.snapshot.failure == null
            ) {
                TextButton(onClick = onReadStatus) { LocalizedText("重新读取状态") }
            }
        }
        // The Wi-Fi message appears only when all three conditions hold. A RETRY with no message
        // shows nothing here, and the button still offers the retry. The polite live region
        // announces the text when it changes.
        if (power.action == ConnectionCardAction.CONTINUE &&
            wifiAction == ConnectionWifiAction.RETRY &&
            wifiMessage != null
        ) {
            LocalizedText(
                text = wifiMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .localizedSemantics {
                        liveRegion = LiveRegionMode.Polite
                    },
                color = Color(0xFF737373),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
    // The lambda is keyed on power and the callbacks, so any change to power, not only to action,
    // rebuilds it. This stops a stale action from being dispatched after the state moves on.
    val onClick = remember(power, onPowerOn, onReadStatus, onContinue) {
        {
            when (power.action) {
                ConnectionCardAction.POWER_ON -> onPowerOn()
                ConnectionCardAction.READ_STATUS -> onReadStatus()
                ConnectionCardAction.CONTINUE -> onContinue()
                // WAITING is a no-op; the button is disabled then anyway, because waiting is true.
                ConnectionCardAction.WAITING -> Unit
            }
        }
    }
    // The button is disabled while waiting, and also in CONTINUE when wifiAction is
    // ENTER_WORKBENCH, even though its label names that step. In every other state it is enabled.
    Button(
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .testTag(
                when {
                    // Every non-CONTINUE action, including READ_STATUS and WAITING, shares the
                    // power-on tag. Only the CONFIGURE case gets a distinct tag inside CONTINUE.
                    power.action != ConnectionCardAction.CONTINUE -> "projector.search.power-on"
                    wifiAction == ConnectionWifiAction.CONFIGURE ->
                        "projector.search.configure-wifi"
                    else -> "projector.search.continue"
                },
            ),
        enabled = !waiting && (
            power.action != ConnectionCardAction.CONTINUE ||
                wifiAction != ConnectionWifiAction.ENTER_WORKBENCH
        ),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF080808),
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFF1F1F1),
            disabledContentColor = Color(0xFF747474),
        ),
    ) {
        // The two branches cannot both apply: waiting needs WAITING or CONTINUE, so POWER_ON never
        // coincides with the spinner. Other actions show the label alone.
        when {
            waiting -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFF737373),
                    strokeWidth = 1.5.dp,
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            power.action == ConnectionCardAction.POWER_ON -> {
                LocalizedIcon(
                    Icons.Outlined.PowerSettingsNew,
                    null,
                    modifier = Modifier.size(23.dp),
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
        }
        LocalizedText(
            text = when (power.action) {
                ConnectionCardAction.POWER_ON -> "开机"
                ConnectionCardAction.READ_STATUS -> "重新读取状态"
                // This nested when covers every ConnectionWifiAction, so a new enum value will
                // fail to compile here until it gets a label.
                ConnectionCardAction.CONTINUE -> when (wifiAction) {
                    ConnectionWifiAction.CHECKING -> "查询中"
                    ConnectionWifiAction.CONFIGURE -> "连接 Wi-Fi"
                    ConnectionWifiAction.RETRY -> "重新读取"
                    ConnectionWifiAction.ENTER_WORKBENCH -> "进入工作台"
                }
                // WAITING reuses the powering-on text while working. Otherwise it shows a
                // status-reading label.
                ConnectionCardAction.WAITING -> if (working) "正在开机" else "读取状态"
            },
            modifier = Modifier.localizedSemantics {
                // The label is marked as a live region only during the Wi-Fi check, so screen
                // readers announce the change when the check ends. Other label changes stay
                // silent.
                if (checkingWifi) {
                    liveRegion = LiveRegionMode.Polite
                }
            },
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Draws the label on the left, taking the remaining width through weight(1f), with the value on
 * the right. When checked is true, a check icon tinted with the value's color comes before the
 * value.
 */
@Composable
private fun ConnectionStatusRow(
    label: String,
    value: String,
    color: Color,
    checked: Boolean,
    tag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LocalizedText(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF747474),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            modifier = Modifier
                .testTag(tag)
                .localizedSemantics(mergeDescendants = true) {
                    liveRegion = LiveRegionMode.Polite
                },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (checked) {
                LocalizedIcon(
                    Icons.Outlined.CheckCircle,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = color,
                )
            }
            LocalizedText(
                text = value,
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
fun ConnectedProjectorImage() {
    val painter = painterResource(R.drawable.v1_discovery_projector)
    // Keyed on painter, so the same draw lambda is reused across recompositions until the
    // resource's painter changes.
    val drawImage: DrawScope.() -> Unit = remember(painter) {
        {
            // Scale the square artwork up and shift it so only the projector region shows in the canvas.
            val width = size.width
            // All offsets scale with the canvas width, so the crop keeps its proportions at any
            // density. At 76 px wide, side is 76 × 1254 / 654 ≈ 145.7. The translation is about
            // (−34.9, −6.2), so the drawn square spills past the canvas and clipRect trims it to
            // the canvas bounds.
            val side = width * 1254f / 654f
            clipRect {
                withTransform({
                    translate(-width * 300.5f / 654f, -width * 53f / 654f)
                }) {
                    with(painter) { draw(Size(side, side)) }
                }
            }
        }
    }
    // The canvas has a fixed size. The drawing math reads only size.width, so the height just sets
    // how much of the shifted artwork stays visible below the top edge.
    Canvas(modifier = Modifier.size(76.dp, 131.4312.dp), onDraw = drawImage)
}
