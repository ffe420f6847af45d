/*
 * Shows the controller's firmware state as one dialog at a time, choosing in order a network
 * prompt, the hotspot choice, an alert for an unread version, and otherwise the upgrade sheet with
 * version, phase, progress and the buttons its phase allows. Nothing is drawn while state.dialog
 * is false. Permission requests arrive as a counter in the state: each new positive value launches
 * the system dialog once, and its return is reported back through permissionsReturned. The restart
 * button runs restartFirmwareHotspot in the composition's coroutine scope, with a local flag that
 * keeps it from being pressed twice.
 */
package vip.artpanda.android.firmware

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import vip.artpanda.android.R
import vip.artpanda.android.projector.HotspotNativePolicy
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText

/**
 * The hotspot firmware sheet: the version result and upgrade progress, the hotspot choice, the
 * network prompts, the hotspot permission request and, once the firmware was sent, the app
 * restart.
 */
@Composable
fun FirmwareHotspotFeature(runtime: FirmwareHotspotController, onRestart: () -> Unit) {
    // The whole sheet recomposes from this one state value, and every button calls back into the
    // controller rather than changing state here.
    val state by runtime.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept with remember rather than rememberSaveable, so the flag does not survive recreation of
    // the activity.
    val restarting = remember { mutableStateOf(false) }
    // The result map is not read; the controller is only told that the system dialog returned.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        runtime.permissionsReturned()
    }
    // Each new request value asks once; the controller waits for the answer.
    LaunchedEffect(state.permissionRequest) {
        // Zero means nothing was asked, so the first composition does not launch the dialog.
        if (state.permissionRequest > 0) {
            // HotspotNativePolicy chooses the permission list for the running SDK level.
            permissions.launch(HotspotNativePolicy.permissions(Build.VERSION.SDK_INT).toTypedArray())
        }
    }
    // The launcher and the effect above stay registered even when no dialog shows, so a permission
    // request still goes out.
    if (!state.dialog) return
    val prompt = state.networkPrompt
    when {
        // Dismissing and cancelling the prompt both go to dismissNetworkPrompt, and the confirm
        // slot holds two buttons: Wi-Fi settings and recheck.
        prompt != null -> IosAlertDialog(
            onDismissRequest = runtime::dismissNetworkPrompt,
            title = {
                LocalizedText(
                    stringResource(if (prompt.needsInternet) R.string.firmware_router_download_title else R.string.firmware_router_wifi_title),
                )
            },
            text = {
                LocalizedText(
                    when {
                        // needsInternet wins, so a prompt with both needsInternet and a routerSsid
                        // shows the download text, not the SSID.
                        prompt.needsInternet -> stringResource(R.string.firmware_router_download_network)
                        prompt.routerSsid != null -> stringResource(R.string.firmware_router_wifi_known, prompt.routerSsid)
                        else -> stringResource(R.string.firmware_router_wifi_unknown)
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = runtime::dismissNetworkPrompt) { LocalizedText("取消") }
            },
            confirmButton = {
                Row {
                    // If no activity handles the Wi-Fi settings intent, the exception is caught
                    // and a toast is shown instead.
                    TextButton(onClick = {
                        try {
                            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        } catch (_: Exception) {
                            Toast.makeText(context, R.string.login_wifi_settings_unavailable, Toast.LENGTH_LONG).show()
                        }
                    }) { LocalizedText(stringResource(R.string.login_wifi_settings)) }
                    TextButton(onClick = runtime::recheckNetwork) { LocalizedText("重新检查") }
                }
            },
        )
        state.hotspotChoice -> IosAlertDialog(
            onDismissRequest = runtime::dismiss,
            title = { LocalizedText(stringResource(R.string.firmware_hotspot_choice_title)) },
            text = { LocalizedText(stringResource(R.string.firmware_hotspot_choice_message)) },
            dismissButton = { TextButton(onClick = runtime::dismiss) { LocalizedText("取消") } },
            confirmButton = {
                TextButton(onClick = runtime::chooseHotspot) { LocalizedText(stringResource(R.string.firmware_hotspot_use)) }
            },
        )
        // While a phase is busy this alert is skipped and the upgrade sheet shows instead, so a
        // retried check still displays its progress.
        state.versionCheckOnly && state.reportedVersion == null && !state.phase.busy -> IosAlertDialog(
            onDismissRequest = runtime::dismiss,
            title = { LocalizedText("暂未读到设备版本") },
            text = state.versionMessage?.let { message -> { LocalizedText(message) } },
            dismissButton = { TextButton(onClick = runtime::dismiss) { LocalizedText("取消") } },
            confirmButton = { TextButton(onClick = runtime::retryVersion) { LocalizedText("重新检查") } },
        )
        else -> {
            val phase = state.phase
            IosAlertDialog(
                onDismissRequest = runtime::dismiss,
                title = {
                    LocalizedText(
                        stringResource(if (state.legacyRequired) R.string.firmware_hotspot_legacy_title else R.string.firmware_hotspot_title),
                    )
                },
                text = {
                    Column(Modifier.testTag("firmware.hotspot.sheet")) {
                        state.reportedVersion?.let {
                            LocalizedText(stringResource(R.string.firmware_legacy_current_version, it))
                        }
                        // Below the phase lines, restartError is shown in every phase when it is
                        // set, while versionMessage appears only in the Idle phase.
                        if (phase != FirmwareUpgradePhase.Idle) LocalizedText(phase.title)
                        phase.fraction?.let {
                            Spacer(Modifier.height(8.dp))
                            LinearProgressIndicator(progress = { it.toFloat() }, modifier = Modifier.fillMaxWidth())
                            // toInt truncates, so a fraction of 0.425 shows as 42%.
                            LocalizedText("${(it * 100).toInt()}%")
                        }
                        if (phase.busy) LocalizedText(stringResource(R.string.firmware_hotspot_keep_power))
                        if (phase == FirmwareUpgradePhase.Submitted) {
                            LocalizedText(stringResource(R.string.firmware_hotspot_watch_projector))
                        }
                        (state.restartError ?: state.versionMessage.takeIf { phase == FirmwareUpgradePhase.Idle })
                            ?.let { LocalizedText(it) }
                    }
                },
                dismissButton = if (phase.busy || phase == FirmwareUpgradePhase.Submitted || state.legacyRequired) null else {
                    { TextButton(onClick = runtime::dismiss) { LocalizedText(stringResource(R.string.firmware_hotspot_exit)) } }
                },
                confirmButton = {
                    when {
                        // The restart button disables itself through the local flag while
                        // restartFirmwareHotspot runs; no exit button is shown in this phase,
                        // while busy, or when legacyRequired is set.
                        phase == FirmwareUpgradePhase.Submitted -> TextButton(
                            onClick = {
                                restarting.value = true
                                scope.launch { restartFirmwareHotspot(runtime, onRestart, restarting) }
                            },
                            enabled = !restarting.value,
                        ) { LocalizedText(stringResource(R.string.firmware_hotspot_restart_app)) }
                        // Start is offered only when the phase is not busy, not up to date and not
                        // completed; in the two finished phases the sheet has no confirm button.
                        !phase.busy && phase !is FirmwareUpgradePhase.UpToDate && phase !is FirmwareUpgradePhase.Completed ->
                            TextButton(onClick = { runtime.start() }) {
                                LocalizedText(stringResource(R.string.firmware_hotspot_confirm))
                            }
                    }
                },
            )
        }
    }
}
