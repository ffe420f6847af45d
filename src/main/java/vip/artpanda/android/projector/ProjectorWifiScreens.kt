/*
 * Compose pieces of the projector's Wi-Fi set-up: an untinted drawable helper, a bottom sheet over
 * a dimmed backdrop, an entry form that moves from a network list to a password or a manually
 * typed network, the progress and outcome of sending the network to the projector, and the card
 * for a verified route. None of them holds state: every value comes from the state objects passed
 * in, and every action is a callback. The form chooses its layout from form.step, and its
 * validation and error text both depend on nearby.supportsR4.
 */
package vip.artpanda.android.projector

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText

/** One drawable of the Wi-Fi pages at a square size, untinted. */
@Composable
internal fun WifiAsset(
    @DrawableRes id: Int,
    size: Dp,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // Color.Unspecified keeps the drawable's own colours instead of applying the content tint.
    LocalizedIcon(painterResource(id), contentDescription, modifier.size(size), tint = Color.Unspecified)
}

/** The Wi-Fi set-up page: [heightFraction] of the screen, anchored at the bottom. */
@Composable
internal fun ProjectorWifiSheet(
    onClose: () -> Unit,
    heightFraction: Float,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The backdrop covers the whole screen in semi-transparent black, and a tap on it calls
    // onClose.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose)) {
        // The sheet's height is heightFraction of the box, anchored at the bottom; e.g. 0.6 fills
        // the lower 60 %.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(heightFraction)
                .background(Color.White)
                .clickable(enabled = false) {}
                .padding(16.dp),
            content = content,
        )
    }
}

/** Router choice and password entry for the projector's Wi-Fi. */
@Composable
internal fun ColumnScope.ProjectorWifiEntry(
    nearby: WifiListState,
    form: WifiEntryState,
    phoneWifi: PhoneWifiState,
    power: PowerUiState,
    onRescan: () -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
    onPhoneWifi: () -> Unit,
    onReselectProjector: () -> Unit,
    onSelect: (ScannedWifiNetwork) -> Unit,
    onOther: () -> Unit,
    onSsid: (String) -> Unit,
    onPassword: (String) -> Unit,
    onToggleSecurity: () -> Unit,
    onShowNetworks: () -> Unit,
    onJoin: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The back arrow appears on every step except NETWORKS.
        if (form.step != WifiEntryStep.NETWORKS) IconButton(onClick = onBack, content = backButtonIcon)
        LocalizedText(form.step.title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onClose) { LocalizedText("取消") }
    }
    // The network step draws its own controls and returns, so the SSID, password and join widgets
    // below belong only to the other steps.
    if (form.step == WifiEntryStep.NETWORKS) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LocalizedText(phoneWifi.title, Modifier.weight(1f), fontSize = 13.sp)
            // Lets the user check the phone's own Wi-Fi again, since phoneWifi.ssid shapes the
            // list below.
            TextButton(onClick = onPhoneWifi, content = recheckTextButtonContent)
        }
        // The spinner shows while scanning and also in IDLE.
        if (nearby.phase == WifiListPhase.SCANNING || nearby.phase == WifiListPhase.IDLE) CircularProgressIndicator()
        nearby.failure?.let { LocalizedText(it.title, color = Color(0xFFB3261E)) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // WifiEntryForm builds the list from the scan and the phone's SSID; a row whose
            // selectable is false still renders but ignores taps.
            items(WifiEntryForm.displayedNetworks(nearby, phoneWifi.ssid)) { network ->
                LocalizedText(
                    network.ssid.orEmpty(),
                    Modifier.fillMaxWidth().clickable(enabled = network.selectable) { onSelect(network) }.padding(vertical = 12.dp),
                )
            }
        }
        form.selectionError?.let { LocalizedText(it, color = Color(0xFFB3261E)) }
        Row {
            TextButton(onClick = onRescan, content = rescanButtonContent)
            // Manual entry is offered only when WifiEntryForm.canEnterManual allows it for the
            // current scan.
            TextButton(onClick = onOther, enabled = WifiEntryForm.canEnterManual(nearby), content = selectOtherNetworkTextButtonContent)
        }
        TextButton(onClick = onReselectProjector, content = reselectProjectorButtonContent)
        return
    }
    if (form.step == WifiEntryStep.OTHER) {
        // Only the OTHER step lets the SSID be typed and the security be chosen.
        OutlinedTextField(form.ssid, onSsid, Modifier.fillMaxWidth(), label = { LocalizedText("Wi-Fi 名称") })
        // security 0 is the no-password case; the label shows the current choice, and 0 also hides
        // the password field below.
        TextButton(onClick = onToggleSecurity) { LocalizedText(if (form.security == 0) "无密码" else "需要密码") }
    } else {
        // On the password step the chosen SSID is shown as plain text and can't be edited.
        LocalizedText(form.ssid, fontWeight = FontWeight.Medium)
    }
    if (form.security != 0) {
        OutlinedTextField(
            form.password,
            onPassword,
            Modifier.fillMaxWidth(),
            label = { LocalizedText("Wi-Fi 密码") },
            visualTransformation = PasswordVisualTransformation(),
        )
    }
    // The error text and valid() take the same supportsR4 flag, so the message and the join
    // button's state agree.
    form.error(nearby.supportsR4)?.let { LocalizedText(it, color = Color(0xFFB3261E)) }
    // Join also stays disabled while power.action is WAITING.
    Button(onClick = onJoin, Modifier.fillMaxWidth(), enabled = form.valid(nearby.supportsR4) && power.action != ConnectionCardAction.WAITING) {
        LocalizedText("连接")
    }
    // Returns to the network list from either form step.
    TextButton(onClick = onShowNetworks, content = reselectNetworkButtonContent)
}

/** Progress and outcome of sending the Wi-Fi to the projector. */
@Composable
internal fun ColumnScope.ProjectorWifiConnection(
    result: WifiProvisionState,
    onClose: () -> Unit,
    onAction: () -> Unit,
    onEdit: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        LocalizedText(result.ssid, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onClose) { LocalizedText("取消") }
    }
    // While busy, only the spinner and the progress title show; the header's cancel is the only
    // action.
    if (result.busy) {
        CircularProgressIndicator()
        result.progressTitle?.let { LocalizedText(it) }
        return
    }
    // A message is shown in error colour in either outcome.
    result.message?.let { LocalizedText(it, color = Color(0xFFB3261E)) }
    // READY offers Done; any other phase that isn't busy offers retry plus a way back to network
    // choice, and both main buttons call onAction.
    if (result.phase == WifiProvisionPhase.READY) {
        // Falls back to a fixed connected label when there is no progress title.
        LocalizedText(result.progressTitle ?: "Wi-Fi 已连接")
        Button(onClick = onAction, Modifier.fillMaxWidth()) { LocalizedText("完成") }
    } else {
        Button(onClick = onAction, Modifier.fillMaxWidth()) { LocalizedText("重试") }
        TextButton(onClick = onEdit, content = reselectNetworkButtonContent)
    }
}

/** Shown in the search page once the connected projector is on the router and verified. */
@Composable
internal fun ProjectorWifiSuccess(
    scope: ColumnScope,
    route: ProjectorNetworkConnection,
    onEnter: () -> Unit,
) = with(scope) {
    // The ColumnScope arrives as a plain parameter and is applied with with(scope), so the
    // column's scope is available inside.
    LocalizedText(route.device.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    LocalizedText(route.ssid)
    // The route's IP address shows in smaller grey text under the SSID.
    LocalizedText(route.ipAddress, color = Color(0xFF737373), fontSize = 12.sp)
    // Entering only calls onEnter; the route is not checked again here.
    Button(onClick = onEnter, Modifier.fillMaxWidth().padding(top = 12.dp)) { LocalizedText("进入工作台") }
}
