/*
 * Builds the projector workbench screens in Compose from a WorkbenchUiState snapshot. The main
 * screen is a bordered card with the projector artwork and projection-mode button, a device
 * picker, power, Bluetooth and Wi-Fi status rows, and a settings entry. Below the card sit an
 * optional notice row, a full-width primary button and a delete-progress overlay. Every user
 * action goes to a WorkbenchActions callback; nothing here changes the state. The caller owns the
 * dropdown's open flag through menuExpanded and onMenuExpanded. Projection-mode dialogs follow the
 * card, and WorkbenchSettingsContent draws the separate settings sheet with a drag-to-close
 * header.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.MutableFloatState
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.artpanda.android.R
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics

// Workbench status widgets: a connection mark, a value label and a titled status row.
private val WorkbenchText = Color(0xFF151515)
/**
 * Grey for labels, neutral values and helper text; WorkbenchValue also falls back to it when a
 * value is neither connected nor disconnected.
 */
private val WorkbenchSecondary = Color(0xFF737373)
/**
 * Green marks connected or running values and the selected device's marker; in WorkbenchValue it
 * takes priority over red.
 */
private val WorkbenchGreen = Color(0xFF167341)
/**
 * Red appears only through WorkbenchValue, for a value flagged disconnected that is not also
 * flagged connected.
 */
private val WorkbenchRed = Color(0xFFC72E33)

/**
 * A 16 dp green connected-device icon with no content description, so the text next to it carries
 * the meaning.
 */
@Composable
private fun WorkbenchMark(modifier: Modifier = Modifier) {
    LocalizedIcon(painter = painterResource(R.drawable.v1_device_connected), contentDescription = null, modifier = modifier.size(16.dp), tint = WorkbenchGreen)
}

/**
 * Colour rule: connected wins over disconnected, so connected=true with disconnected=true renders
 * green with the mark. Both false renders grey, for example a Wi-Fi status still being checked.
 */
@Composable
private fun WorkbenchValue(value: String, connected: Boolean, disconnected: Boolean) {
    Row(
        modifier = Modifier.heightIn(min = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark is drawn only for the connected case, ahead of the text.
        if (connected) WorkbenchMark()
        LocalizedText(
            text = value,
            color = if (connected) WorkbenchGreen else if (disconnected) WorkbenchRed else WorkbenchSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * One status line: a divider on top, then the label at the start and the caller's content pushed
 * to the end. The content runs in RowScope, so it can use weight or other row modifiers.
 */
@Composable
private fun WorkbenchStatusRow(label: String, content: @Composable RowScope.() -> Unit) {
    Column(modifier = Modifier.heightIn(min = 64.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center) {
        HorizontalDivider(color = Color(0xFFEFEFEF))
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LocalizedText(text = label, color = WorkbenchSecondary, fontSize = 13.sp)
            // The weighted spacer takes whatever width is left after the label and the content are
            // measured, which right-aligns the content. If that space is zero, the two simply sit
            // 12 dp apart.
            Spacer(Modifier.weight(1f))
            content()
        }
    }
}

/**
 * Main workbench screen. With the default menuExpanded=false and a no-op onMenuExpanded, tapping
 * the device row changes nothing, so a caller that wants a working picker must store the flag and
 * pass both parameters.
 */
@Composable
fun ProjectorWorkbenchContent(
    state: WorkbenchUiState,
    actions: WorkbenchActions,
    modifier: Modifier = Modifier,
    menuExpanded: Boolean = false,
    onMenuExpanded: (Boolean) -> Unit = {},
) {
    val mode = state.projectionMode
    // The mode button is enabled only when no operation is busy and the projection mode is neither
    // being read nor presented. For example, busy=true disables it even when the mode is idle.
    val interactiveMode = !state.busy && !mode.reading && !mode.presented
    // The test tag lets UI tests locate the whole workbench; the delete overlay below relies on
    // this Box as its sizing parent.
    Box(modifier = modifier.testTag("projector.workbench")) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The card's 1 dp border is matched by the 1 dp padding inside ProjectorWorkbenchBody,
            // so content never draws over the outline.
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFDEDEDE)),
            ) {
                // The last two arguments are passed in the body's order, the callback before the
                // flag, which differs from this function's own parameter order. Their types
                // differ, so swapping them would not compile.
                ProjectorWorkbenchBody(
                    state,
                    actions,
                    mode,
                    interactiveMode,
                    onMenuExpanded,
                    menuExpanded,
                )
            }
            // The notice row appears only when showNotice is set; a null title renders as empty
            // text rather than hiding the row.
            if (state.showNotice) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        LocalizedText(
                            state.noticeTitle.orEmpty(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The detail line is omitted when the detail string is empty, leaving only
                        // the title above the button.
                        if (state.noticeDetail.isNotEmpty()) {
                            LocalizedText(state.noticeDetail, fontSize = 12.sp, color = WorkbenchSecondary)
                        }
                    }
                    // Both labels invoke the same actions.notice callback; only the text changes
                    // with state.connecting, so the callback must decide whether it cancels or
                    // retries.
                    TextButton(
                        onClick = actions.notice,
                    ) {
                        // The cancel label is shown while connecting and the retry label
                        // otherwise.
                        LocalizedText(if (state.connecting) "取消" else "重试")
                    }
                }
            }
            // Enablement depends only on canProject. The busy, switching and shutdown states
            // change the label and leading icon, not whether the button can be pressed.
            Button(
                onClick = actions.primary,
                enabled = state.canProject,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF080808),
                ),
            ) {
                // Leading slot: a white spinner while busy, the project icon only for the PROJECT
                // action, and nothing otherwise. The 8 dp spacer after it is added in every case.
                if (state.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else if (state.primaryAction == WorkbenchPrimaryAction.PROJECT) {
                    LocalizedIcon(
                        painterResource(R.drawable.v1_projector_project),
                        null,
                        Modifier.size(21.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The first matching branch wins. Shutdown beats power-on polling, which beats
                // mode switching, which beats busy; only then does primaryAction choose the label.
                // For example, busy with primaryAction PROJECT shows the connecting text, not the
                // project text.
                LocalizedText(
                    when {
                        state.network.shuttingDown -> "正在关机"
                        state.bluetoothPolling -> "正在开机"
                        state.projectionMode.switching -> stringResource(R.string.workbench_projection_switching)
                        state.busy -> "正在连接…"
                        state.primaryAction == WorkbenchPrimaryAction.CONFIGURE_WIFI -> stringResource(R.string.workbench_connect_wifi)
                        state.primaryAction == WorkbenchPrimaryAction.CHECK_WIFI -> stringResource(R.string.workbench_wifi_reread)
                        // Any primaryAction not matched above, including the idle case, falls
                        // through to the connect-device label.
                        state.primaryAction == WorkbenchPrimaryAction.PROJECT -> "投图"
                        else -> "连接设备"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Drawn as the Box's last child, so it sits above both the card and the primary button.
        // matchParentSize sizes it to the Box without changing how the Box is measured.
        if (state.deletingName != null) {
            // Overlay that swallows taps while a device is being deleted
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.White.copy(alpha = 0.94f))
                    .clickable {},
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    CircularProgressIndicator()
                    LocalizedText(
                        "正在删除设备",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(state.deletingName, fontSize = 15.sp)
                    // Progress text comes straight from state.deleteProgress; the overlay has no
                    // cancel control and disappears only when deletingName becomes null.
                    LocalizedText(
                        state.deleteProgress,
                        fontSize = 14.sp,
                        color = WorkbenchSecondary,
                    )
                }
            }
        }
    }

    // IosAlertDialog returns Unit, so the let on a non-null prompt yields a non-null result. The
    // elvis branch therefore runs only when there is no prompt: a pending prompt always hides a
    // failure notice.
    mode.prompt?.let { prompt ->
        val target = stringResource(
            if (prompt.target == ProjectorProjectionMode.SIDE) {
                // Only the SIDE target uses the side label; every other target value is named as
                // front.
                R.string.workbench_projection_side
            } else {
                R.string.workbench_projection_front
            },
        )
        // Tapping outside and the cancel button both call cancelProjectionMode. Confirm passes the
        // prompt's id rather than its target, so the handler receives the identity of the prompt
        // the user actually saw.
        IosAlertDialog(
            onDismissRequest = actions.cancelProjectionMode,
            title = {
                Text(stringResource(R.string.workbench_projection_confirmation, target))
            },
            confirmButton = {
                TextButton(
                    onClick = { actions.confirmProjectionMode(prompt.id) },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("projector.projection-mode.confirm"),
                ) { Text(stringResource(R.string.workbench_projection_confirm_action)) }
            },
            dismissButton = {
                TextButton(
                    onClick = actions.cancelProjectionMode,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("projector.projection-mode.cancel"),
                ) {
                    LocalizedText("取消")
                }
            },
        )
    } ?: mode.notice?.let { failure ->
        IosAlertDialog(
            onDismissRequest = actions.dismissProjectionModeNotice,
            title = { Text(stringResource(R.string.workbench_projection_notice_title)) },
            supportingText = {
                Text(
                    stringResource(
                        when (failure) {
                            // Each known failure has its own message; any other failure value
                            // falls to the generic connection-failed message in the else branch.
                            ProjectionModeFailure.WIFI_REQUIRED ->
                                R.string.workbench_projection_wifi_required
                            ProjectionModeFailure.UNSUPPORTED ->
                                R.string.workbench_projection_unsupported
                            ProjectionModeFailure.INVALID_STATE ->
                                R.string.workbench_projection_invalid_state
                            ProjectionModeFailure.BUSY ->
                                R.string.workbench_projection_busy
                            ProjectionModeFailure.UNCONFIRMED ->
                                R.string.workbench_projection_unconfirmed
                            ProjectionModeFailure.TARGET_CHANGED ->
                                R.string.workbench_projection_target_changed
                            else -> R.string.workbench_projection_connection_failed
                        },
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = actions.refreshProjectionMode,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.workbench_projection_reread)) }
            },
            dismissButton = {
                TextButton(
                    onClick = actions.dismissProjectionModeNotice,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { LocalizedText("取消") }
            },
        )
    }

}

// Body of the workbench card: projector hero, device picker, status rows and settings entry.
@Composable
private fun ProjectorWorkbenchBody(
    state: WorkbenchUiState,
    actions: WorkbenchActions,
    mode: WorkbenchProjectionModeState,
    canChangeMode: Boolean,
    onMenuExpanded: (Boolean) -> Unit,
    menuExpanded: Boolean,
) {
    // The 1 dp padding keeps every child inside the card's 1 dp border stroke.
    Column(modifier = Modifier.padding(1.dp)) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp)) {
            // The hero receives visibleProjectionMode, which may be null and then hides the mode
            // button, while switching comes from the full mode state.
            WorkbenchProjectorHero(
                mode = state.visibleProjectionMode,
                switching = mode.switching,
                enabled = canChangeMode,
                onSelect = actions.projectionMode,
            )
            // The caption reads "current device" for a live connection and "saved device"
            // otherwise.
            LocalizedText(
                text = if (state.live) "当前设备" else "已保存设备",
                color = WorkbenchSecondary,
                fontSize = 12.sp,
                modifier = Modifier.heightIn(min = 18.dp),
            )
            Spacer(Modifier.height(6.dp))
            // BoxWithConstraints exposes the available width so the dropdown below can be given
            // exactly the row's width.
            BoxWithConstraints {
                val menuWidth = maxWidth
                // The row gets a 48 dp touch target only when there is a choice to open; a single
                // device keeps it compact at 28 dp.
                val rowMinHeight = if (state.devices.size > 1) 48.dp else 28.dp
                // The row toggles the menu only with more than one device, no busy operation and
                // no power operation in progress; otherwise it is inert.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = rowMinHeight)
                        .clickable(
                            enabled = state.devices.size > 1 && !state.busy && !state.power.working,
                        ) { onMenuExpanded(!menuExpanded) },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.selectedName,
                        color = WorkbenchText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The chevron is shown under the same more-than-one-device rule and turns 180°
                    // while the menu is open.
                    if (state.devices.size > 1) {
                        LocalizedIcon(
                            painter = painterResource(R.drawable.v1_device_chevron),
                            contentDescription = "选择投影仪",
                            tint = WorkbenchSecondary,
                            modifier = Modifier
                                .size(20.dp)
                                .rotate(if (menuExpanded) 180f else 0f),
                        )
                    }
                }
                // The menu width matches the row, and its height is capped at 280 dp so a long
                // device list scrolls inside the menu.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { onMenuExpanded(false) },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = Color.White,
                    tonalElevation = 0.dp,
                    modifier = Modifier
                        .width(menuWidth)
                        .heightIn(max = 280.dp),
                ) {
                    // Both callbacks close the menu first. Picking the already selected name only
                    // closes it, so requestSwitch fires only for a different device; delete goes
                    // straight to requestDelete.
                    WorkbenchDeviceMenu(
                        devices = state.devices,
                        selected = state.selectedName,
                        live = state.live,
                        onSelect = {
                            onMenuExpanded(false)
                            if (it != state.selectedName) actions.requestSwitch(it)
                        },
                        onDelete = {
                            onMenuExpanded(false)
                            actions.requestDelete(it)
                        },
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 8.dp),
        ) {
            // Every row's content is placed at the end of its line, so the power button sits right
            // of the value.
            WorkbenchStatusRow("电源") {
                // The power value is green when running and red when not live. A running projector
                // that is not live still renders green, because connected wins in WorkbenchValue.
                WorkbenchValue(state.powerTitle, state.power == ProjectorPowerDisplay.RUNNING, !state.live)
                // Enablement comes from canPower alone, and the button text comes from
                // powerAction.
                TextButton(
                    onClick = actions.power,
                    enabled = state.canPower,
                    shape = CircleShape,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color(0xFFF1F2F3),
                        contentColor = WorkbenchText,
                    ),
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .widthIn(min = 80.dp),
                ) {
                    LocalizedIcon(painterResource(R.drawable.v1_projector_power), null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    LocalizedText(state.powerAction, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            WorkbenchStatusRow("蓝牙") {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // hasBle drives both flags, so the Bluetooth value is always green or red and
                    // never the neutral grey.
                    WorkbenchValue(if (state.hasBle) "已连接" else "未连接", state.hasBle, !state.hasBle)
                    // With no selected device or no Bluetooth display name, the label is empty and
                    // the name line is skipped.
                    val bluetoothLabel = state.selected?.bluetoothDisplayName.orEmpty()
                    if (bluetoothLabel.isNotEmpty()) {
                        Text(
                            stringResource(R.string.app_106520349d0d, bluetoothLabel),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            WorkbenchStatusRow("Wi-Fi") {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The value text follows the status, but green follows
                    // wifiObservation.connected and red follows only DISCONNECTED. For example,
                    // CHECKING with connected=true shows the checking text in green, and
                    // UNCONFIRMED with connected=false shows grey.
                    WorkbenchValue(
                        stringResource(
                            when (state.wifiObservation.status) {
                                ConnectedWifiStatus.CHECKING -> R.string.workbench_wifi_checking
                                ConnectedWifiStatus.UNCONFIRMED -> R.string.workbench_wifi_unconfirmed
                                ConnectedWifiStatus.DISCONNECTED -> R.string.workbench_wifi_disconnected
                                else -> R.string.workbench_wifi_connected
                            },
                        ),
                        state.wifiObservation.connected,
                        state.wifiObservation.status == ConnectedWifiStatus.DISCONNECTED,
                    )
                    // The network name line appears only when connected; a null SSID shows the
                    // unknown-name string instead.
                    if (state.wifiObservation.connected) {
                        Text(
                            text = state.wifiObservation.ssid ?: stringResource(R.string.workbench_wifi_name_unknown),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The IP line is always shown. A null or empty address becomes an em dash, for
                    // example null → "" → "IP · —".
                    Text(
                        text = "IP · ${state.wifiObservation.ipAddress.orEmpty().ifEmpty { "—" }}",
                        color = WorkbenchSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                    // This hint covers the gap between Wi-Fi reporting connected and the LAN link
                    // being available.
                    if (state.wifiObservation.connected && !state.hasLan) {
                        LocalizedText(
                            stringResource(R.string.workbench_wifi_lan_pending),
                            color = WorkbenchSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Re-reading is offered only over an existing Bluetooth link, while nothing is
                    // busy, while LAN is missing, and not while a Wi-Fi check is already running.
                    if (state.hasBle && !state.busy && !state.hasLan && state.wifiObservation.status != ConnectedWifiStatus.CHECKING) {
                        TextButton(
                            onClick = actions.rereadWifi,
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) { LocalizedText("重新读取", fontSize = 12.sp) }
                    }
                }
            }
        }

        HorizontalDivider(color = Color(0xFFDEDEDE))
        // clickable is applied before heightIn and padding, so the full-width 55 dp area, padding
        // included, responds to taps. The row is disabled while busy.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !state.busy, onClick = actions.settings)
                .heightIn(min = 55.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LocalizedIcon(
                painter = painterResource(R.drawable.v1_projector_settings),
                contentDescription = null,
                tint = WorkbenchText,
                modifier = Modifier.size(20.dp),
            )
            LocalizedText(
                "设备设置",
                color = WorkbenchText,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // The auto-mirrored arrow flips horizontally in right-to-left layouts, so it keeps
            // pointing toward the row's end.
            LocalizedIcon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForwardIos,
                contentDescription = null,
                tint = WorkbenchSecondary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/**
 * Projector artwork with the optional mode button; the artwork lambda is shared by the two layouts
 * chosen below.
 */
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
            // Copies the 654 × 1131 px region starting at (300, 53) of the bitmap and scales it to
            // the canvas's pixel size, truncating fractional pixels with toInt.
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
            // heightIn(170.dp) sets only a minimum, so this row can grow taller with large fonts,
            // unlike the fixed 170 dp Box below.
            Row(
                Modifier.fillMaxWidth().heightIn(170.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                artwork()
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    // The weighted Box takes the width left after the artwork and pushes the
                    // button to its end.
                    WorkbenchProjectionMode(mode, switching, enabled, onSelect)
                }
            }
        } else {
            // The height is fixed at 170 dp; the centred artwork and the top-end button share the
            // same space, so the button overlaps the artwork's corner area.
            Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.Center) {
                artwork()
                mode?.let {
                    WorkbenchProjectionMode(it, switching, enabled, onSelect, Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }
}

// Projection mode selector button of the projector workbench: shows the current mode
// label and a switching or swap indicator.
@Composable
private fun WorkbenchProjectionMode(
    mode: ProjectorProjectionMode,
    switching: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val contentDescription = stringResource(R.string.workbench_projection_mode)
    // Switching overrides the mode name. Any mode other than SIDE is labelled front, the same rule
    // as the confirmation dialog.
    val stateText = stringResource(
        if (switching) R.string.workbench_projection_switching
        else if (mode == ProjectorProjectionMode.SIDE) R.string.workbench_projection_side
        else R.string.workbench_projection_front,
    )
    // The fixed contentDescription names the control, and stateDescription announces the current
    // mode or the switching state.
    OutlinedButton(
        onClick = onSelect,
        modifier = modifier
            .widthIn(min = 88.dp)
            .heightIn(min = 48.dp)
            .localizedSemantics {
                // this. is required because the local contentDescription value shadows the
                // semantics property of the same name.
                this.contentDescription = contentDescription
                stateDescription = stateText
            }
            .testTag("projector.projection-mode"),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = ArtpandaColors.text,
        ),
        border = BorderStroke(1.dp, ArtpandaColors.line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The 160 ms crossfade is keyed on the label text, so it runs whenever switching or the
        // mode changes the visible string.
        Crossfade(
            targetState = stateText,
            label = "projection-mode-label",
            animationSpec = tween(160),
        ) {
            // The label is single-line and does not wrap, so a longer translation widens the
            // button beyond its 88 dp minimum instead of breaking onto two lines.
            Text(it, maxLines = 1, softWrap = false)
        }
        Spacer(Modifier.width(8.dp))
        // The trailing spinner replaces the swap icon while a switch is in progress.
        if (switching) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 1.5.dp,
            )
        } else {
            LocalizedIcon(
                Icons.Outlined.SwapHoriz,
                null,
                Modifier.size(16.dp),
            )
        }
    }
}

// Device list: one row per device with a select area, a "selected" marker and a delete button.
@Composable
fun WorkbenchDeviceMenu(
    devices: List<WorkbenchDevice>,
    selected: String,
    live: Boolean,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Rows are matched to the selection by name equality alone, and both callbacks receive only
    // the name.
    Column(
        Modifier.padding(8.dp),
    ) {
        // One row per device, in list order. Two devices with the same name would both be
        // highlighted, and their callbacks would be indistinguishable.
        devices.forEach { device ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // background comes before clickable and padding, so the highlight and the tap area
                // both cover the padded 56 dp minimum block.
                Column(
                    Modifier
                        .weight(1f)
                        .background(
                            if (device.name == selected) Color(0xFFF4F5F5) else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable(onClick = { onSelect(device.name) })
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(device.name, color = Color(0xFF262626), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (device.name == selected) {
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The selected row's tag reads "in use" when live and "selected"
                        // otherwise, followed by the green mark.
                        LocalizedText(if (live) "当前使用" else "已选择", color = WorkbenchGreen, fontSize = 12.sp)
                            WorkbenchMark()
                        }
                    }
                }
                // Every row, the selected one included, has a delete button; its content
                // description embeds the device name so each button is announced distinctly.
                IconButton(onClick = { onDelete(device.name) }) {
                    LocalizedIcon(
                        painterResource(R.drawable.v1_device_delete),
                        "删除设备 ${device.name}",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Settings sheet. canConfigure gates both the Wi-Fi row and the disconnect button, and canForget
 * gates only delete. wifi defaults to a fresh ConnectedWifiObservation when the caller passes
 * none.
 */
@Composable
fun WorkbenchSettingsContent(
    device: WorkbenchDevice,
    canConfigure: Boolean,
    canForget: Boolean,
    onClose: () -> Unit,
    onConfigure: () -> Unit,
    onDisconnect: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    wifi: ConnectedWifiObservation = ConnectedWifiObservation(),
) {
    // A pull header above a plain white sheet, the Wi-Fi configuration row
    // and the disconnect / delete actions. Dragging the header down past the
    // threshold closes the sheet.
    val density = LocalDensity.current
    // Converted to pixels with the current density. For example, at density 2.75 the threshold is
    // 165 px.
    val dismissThresholdPx = with(density) { 60.dp.toPx() }
    // Holds the net vertical drag in pixels for the current gesture; remember keeps it across
    // recompositions.
    var drag by remember { mutableFloatStateOf(0f) }
    Column(modifier.fillMaxSize().background(Color.White)) {
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(onClose, dismissThresholdPx) {
                    // Only the net y movement counts. Dragging down 200 px then up 50 px at a 165
                    // px threshold leaves 150 px, so the sheet stays open. Every end or cancel
                    // resets the total to zero.
                    detectDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            if (drag > dismissThresholdPx) onClose()
                            drag = 0f
                        },
                        onDragCancel = { drag = 0f },
                        onDrag = { _, amount -> drag += amount.y },
                    )
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Grab handle: a 58 × 4 dp pill in the draggable header.
            Box(
                Modifier.padding(vertical = 9.dp).size(58.dp, 4.dp).background(
                    Color(0xFFC7C7C7),
                    CircleShape,
                ),
            )
            // The title is centred in a 43 dp bar, and the 44 dp close button sits at the end
            // independently of the drag gesture.
            Box(Modifier.fillMaxWidth().height(43.dp).padding(horizontal = 10.dp), contentAlignment = Alignment.TopStart) {
                Box(Modifier.align(Alignment.TopCenter).padding(top = 3.dp).heightIn(min = 30.dp), contentAlignment = Alignment.Center) {
                    LocalizedText("设备设置", color = WorkbenchText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd).size(44.dp)) {
                    Icon(painterResource(R.drawable.v1_device_settings_close), null, Modifier.size(15.dp), tint = Color(0xFF9B9BA3))
                }
            }
        }
        // weight(1f) lets this scrollable middle take all the height between the header and the
        // action buttons, pinning the buttons to the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The SSID is the trailing, ellipsis-clipped value; a status message
            // takes the same place when the name is unavailable.
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFFDEDEDE), RoundedCornerShape(21.dp))
                    .clickable(enabled = canConfigure, onClick = onConfigure)
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                LocalizedText("Wi-Fi 配置", color = WorkbenchText, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                // A stored name is ignored unless wifi.connected is true, so a disconnected
                // observation always falls to a status message.
                val ssid = wifi.ssid.takeIf { wifi.connected }
                if (ssid != null) {
                    // The name has weight 2 against the spacer's weight 1, so it gets up to two
                    // thirds of the leftover width before ellipsizing.
                    Text(ssid, color = WorkbenchSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2f))
                } else {
                    // Order matters: connected without a name shows the unknown-name text first.
                    // Then come disconnected and checking, and every other case reads as
                    // unconfirmed.
                    LocalizedText(
                        stringResource(
                            when {
                                wifi.connected -> R.string.workbench_wifi_name_unknown
                                wifi.status == ConnectedWifiStatus.DISCONNECTED -> R.string.workbench_wifi_disconnected
                                wifi.status == ConnectedWifiStatus.CHECKING -> R.string.workbench_wifi_checking
                                else -> R.string.workbench_wifi_unconfirmed
                            },
                        ),
                        color = WorkbenchSecondary,
                        fontSize = 13.sp,
                    )
                }
                LocalizedIcon(painterResource(R.drawable.v1_device_settings_chevron), null, Modifier.size(18.dp), Color(0xFF747474))
            }
        }
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Disconnect uses canConfigure, the same flag as the Wi-Fi row, so both are enabled or
            // disabled together.
            Button(
                onClick = onDisconnect,
                enabled = canConfigure,
                modifier = Modifier.fillMaxWidth().heightIn(min = 51.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F1F1), contentColor = WorkbenchText),
            ) { LocalizedText("断开连接", fontWeight = FontWeight.SemiBold) }
            // The red border is drawn only when deletion is allowed; when disabled, the button
            // switches to the grey container and secondary text colours.
            Button(
                onClick = onDelete,
                enabled = canForget,
                modifier = Modifier.fillMaxWidth().heightIn(min = 51.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFF1F1),
                    contentColor = Color(0xFFB4232B),
                    disabledContainerColor = Color(0xFFF0F1F1),
                    disabledContentColor = WorkbenchSecondary,
                ),
                border = if (canForget) BorderStroke(1.dp, Color(0xFFF3D3D4)) else null,
            ) { LocalizedText("删除设备", fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Returns the state's current float; a read inside composition or another snapshot observer
 * subscribes that reader to later writes.
 */
private fun readDragged(dragged: MutableFloatState): Float = dragged.floatValue

/**
 * Writes through the MutableFloatState, so snapshot readers of the value see the update and
 * recompose.
 */
private fun writeDragged(dragged: MutableFloatState, value: Float) { dragged.floatValue = value }
