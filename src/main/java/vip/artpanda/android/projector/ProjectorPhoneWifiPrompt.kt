/*
 * Shows an alert about the phone's Wi-Fi whose confirm button opens the system Wi-Fi settings
 * screen. ProjectorPhoneWifiPrompt builds that settings action and hands it, with the caller's
 * dismiss callback, to ProjectorPhoneWifiDialog, which only lays out the alert. Pressing settings
 * closes the dialog before trying to launch the settings screen.
 */
package vip.artpanda.android.projector

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import vip.artpanda.android.R
import vip.artpanda.android.ui.IosAlertDialog

@Composable
internal fun ProjectorPhoneWifiPrompt(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context and onDismiss, so the same lambda is reused across recompositions and
    // rebuilt only when either changes.
    val openSettings = remember(context, onDismiss) {
        {
            // Dismissing first means the dialog closes even when the launch below fails.
            onDismiss()
            try {
                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(
                    context,
                    R.string.login_wifi_settings_unavailable,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
    ProjectorPhoneWifiDialog(onDismiss = onDismiss, onSettings = openSettings)
}

@Composable
internal fun ProjectorPhoneWifiDialog(
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
) {
    IosAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.projection_phone_wifi_title)) },
        text = { Text(stringResource(R.string.projection_phone_wifi_message)) },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.ios_4d0b4688c787)) }
        },
        confirmButton = {
            TextButton(onClick = onSettings) { Text(stringResource(R.string.login_wifi_settings)) }
        },
    )
}
