/*
 * Renders the firmware update screen as two stacked columns. The upper column takes the remaining
 * height and scrolls; it holds the device header, a card with the current and latest versions, and
 * one status hint. The lower column stays below it and holds the progress or check message and the
 * check and upgrade buttons. Data comes in through FirmwareProfileState and an optional
 * FirmwareHotspotState, and user actions go out only through the four callbacks. The online
 * upgrade phase and the check, reading and hotspot flags together decide which hint is shown,
 * which label appears and which buttons are enabled.
 */
package vip.artpanda.android.firmware

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import vip.artpanda.android.R
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedIcon
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizedSemantics
import vip.artpanda.android.ui.localizedString

/**
 * Declaring this as a ColumnScope extension is what allows the first inner Column to use
 * weight(1f). That column fills the leftover height and scrolls, while the action column after it
 * keeps its natural size at the bottom. Callers must therefore invoke this from inside a Column
 * that has a bounded height.
 */
@Composable
internal fun ColumnScope.FirmwareUpdatePanel(
    state: FirmwareProfileState,
    onUpgrade: () -> Unit,
    onCheck: () -> Unit,
    onConnect: () -> Unit,
    hotspot: FirmwareHotspotState? = null,
    onHotspotUpgrade: () -> Unit = {},
) {
    // This single online-upgrade phase drives the refresh, check and upgrade button states and the
    // whole progress area below.
    val phase = state.upgrade.phase
    // Both conditions must hold. A hotspot that is available but has a null target is not ready,
    // and a null hotspot is never ready. The second check relies on the smart cast that the first
    // check permits.
    val hotspotReady = hotspot?.available == true && hotspot.target != null
    // The hotspot upgrade is offered only while no online update has been found.
    val useHotspot = hotspotReady && !state.hasUpdate
    // Scroll is applied before padding, so the 20dp side and bottom insets scroll along with the
    // content instead of staying fixed.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.v1_discovery_projector),
                contentDescription = null,
                modifier = Modifier.size(width = 62.dp, height = 108.dp),
            )
            // An empty device name falls back to the target name.
            val deviceName = state.target?.record?.identity?.deviceName
                ?.ifEmpty { state.target?.name.orEmpty() }
                .orEmpty()
            // If identity or deviceName is null, the ifEmpty fallback is skipped and the name
            // becomes empty, so the target name is not used in that case. An empty result shows
            // the not-connected text.
            Text(
                text = deviceName.ifEmpty { localizedString("尚未连接投影仪") },
                modifier = Modifier.testTag("profile.update.device"),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            LocalizedText(
                text = "设备固件",
                color = ArtpandaColors.secondary,
                fontSize = 13.sp,
            )
        }

        // This card lays out the current and latest versions as two rows separated by an inset
        // divider.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFF6F6F6),
            border = BorderStroke(1.dp, Color.Black.copy(alpha = 0.045f)),
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    LocalizedText(
                        "当前版本",
                        modifier = Modifier.weight(1f),
                        color = ArtpandaColors.secondary,
                        fontSize = 15.sp,
                    )
                    // A known version always takes priority. Without one, the label shows the
                    // reading text while a read is running and the not-read text otherwise.
                    LocalizedText(
                        text = state.version?.version ?: if (state.reading) "读取中…" else "未读取",
                        modifier = Modifier.testTag("profile.update.current-version"),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // The refresh icon calls the same onCheck as the main check button. It is
                    // disabled when there is no target, while a read is running, or while an
                    // upgrade phase is busy.
                    IconButton(
                        onClick = onCheck,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("profile.update.refresh-version"),
                        enabled = state.target != null &&
                            !state.reading &&
                            !phase.busy,
                    ) {
                        // During a read, a small spinner replaces the refresh icon. Because the
                        // button is disabled at the same time, it cannot be tapped twice.
                        if (state.reading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            LocalizedIcon(
                                Icons.Outlined.Refresh,
                                contentDescription = "重新读取设备版本",
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = ArtpandaColors.line,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LocalizedText(
                        "最新版本",
                        modifier = Modifier.weight(1f),
                        color = ArtpandaColors.secondary,
                        fontSize = 15.sp,
                    )
                    // The latest version comes from latestSummary and is shown exactly as
                    // provided, with no local fallback.
                    LocalizedText(
                        text = state.latestSummary,
                        modifier = Modifier.testTag("profile.update.latest-version"),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        when {
            // The first matching branch wins, so the order sets priority. Example: with a target,
            // a ready hotspot, no online update and a non-null readError, the hotspot hint is
            // shown and the read error is hidden.
            state.target == null -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LocalizedText(
                        text = "请连接投影仪，并为设备配置 Wi-Fi。",
                        color = ArtpandaColors.secondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(
                        onClick = onConnect,
                        modifier = Modifier.testTag("profile.update.connect"),
                    ) { LocalizedText("前往「我的」连接设备") }
                }
            }

            // This hint appears only when the upgrade button is wired to onHotspotUpgrade.
            useHotspot -> {
                LocalizedText(
                    text = "固件下载并校验后，APP 会自动连接投影仪并发送固件。",
                    modifier = Modifier.fillMaxWidth(),
                    color = ArtpandaColors.secondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The error text is passed straight through to LocalizedText.
            state.readError != null -> {
                LocalizedText(
                    text = state.readError,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile.update.read-error"),
                    color = ArtpandaColors.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // A null device or a null networkOnline counts as offline. While a read is running,
            // this branch is skipped and the generic hint in the else branch is shown instead.
            state.device?.networkOnline != true && !state.reading -> {
                LocalizedText(
                    text = "投影仪尚未连接 Wi-Fi，连接后才能升级。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile.update.wifi-condition"),
                    color = ArtpandaColors.secondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            else -> {
                // This shares its test tag with the offline hint, so tests locating that tag see
                // whichever condition text is currently displayed.
                LocalizedText(
                    text = "请保持投影仪开机，并与手机连接同一 Wi-Fi。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile.update.wifi-condition"),
                    color = ArtpandaColors.secondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // This column sits outside the scrolling area, so the progress display and both buttons stay
    // visible whatever the scroll position.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Any non-Idle phase, busy or not, shows the phase title in place of checkMessage. The
        // polite live region lets accessibility services announce title changes.
        if (phase != FirmwareUpgradePhase.Idle) {
            LocalizedText(
                text = phase.title,
                modifier = Modifier
                    .testTag("profile.update.progress-status")
                    .localizedSemantics { liveRegion = LiveRegionMode.Polite },
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // A phase that is neither Idle nor busy shows only its title, with no progress bar and
            // no warning.
            if (phase.busy) {
                // The let block ends in LocalizedText, which returns Unit, so the elvis spinner
                // appears only when fraction is null. A known fraction shows a determinate bar
                // instead.
                phase.fraction?.let { fraction ->
                    LinearProgressIndicator(
                        progress = { fraction.toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The percentage is truncated rather than rounded. Example: a fraction of
                    // 0.457 gives 45.7, which becomes 45%.
                    LocalizedText(
                        text = "${(fraction * 100).toInt()}%",
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                } ?: CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                LocalizedText(
                    text = "请保持设备供电和 Wi-Fi 连接，升级期间不要关闭 App。",
                    color = ArtpandaColors.secondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // If checkMessage is null, nothing is shown here. The message is drawn in the error
            // color whenever checkError is non-null, even though its text comes from checkMessage.
            state.checkMessage?.let { message ->
                LocalizedText(
                    text = message,
                    modifier = Modifier
                        .testTag("profile.update.comparison")
                        .localizedSemantics { liveRegion = LiveRegionMode.Polite },
                    color = if (state.checkError != null) {
                        ArtpandaColors.error
                    } else {
                        ArtpandaColors.secondary
                    },
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The button is disabled while checking or while an upgrade phase is busy. Only the
        // checking state turns the disabled background grey. A busy upgrade keeps it black, so it
        // looks the same but ignores taps.
        Button(
            onClick = onCheck,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .testTag("profile.update.check"),
            enabled = !state.checking && !phase.busy,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF080808),
                contentColor = Color.White,
                disabledContainerColor = if (state.checking) Color(0xFFA6A6A6) else Color(0xFF080808),
                disabledContentColor = Color.White,
            ),
        ) {
            // While checking, the spinner and an 8dp spacer appear before the label inside the
            // button's content row.
            if (state.checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Checking takes priority over checked. Once a check has finished, the label offers a
            // recheck.
            LocalizedText(
                text = when {
                    state.checking -> "检查中…"
                    state.checked -> "重新检查"
                    else -> "检查更新"
                },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // A single button dispatches to either upgrade path based on useHotspot. It is enabled
        // only when an online update or the hotspot path is available, no check is running, and
        // neither the online phase nor the hotspot phase is busy. When it is disabled but an
        // upgrade is available, it stays black; when nothing can be upgraded, it turns light grey
        // with secondary-colored text.
        Button(
            onClick = if (useHotspot) onHotspotUpgrade else onUpgrade,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .testTag("profile.update.upgrade"),
            enabled = (state.hasUpdate || useHotspot) &&
                !state.checking &&
                !phase.busy &&
                hotspot?.phase?.busy != true,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black,
                contentColor = Color.White,
                disabledContainerColor = if (state.hasUpdate || useHotspot) Color.Black else Color(0xFFF0F0F0),
                disabledContentColor = if (state.hasUpdate || useHotspot) Color.White else ArtpandaColors.secondary,
            ),
        ) {
            // Only the online phase switches this label to the in-progress text. A busy hotspot
            // phase disables the button but keeps the start label.
            LocalizedText(
                text = if (phase.busy) "升级中…" else "开始升级",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
