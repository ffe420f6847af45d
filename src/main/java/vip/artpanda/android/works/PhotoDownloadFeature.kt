/*
 * Connects a pending photo write-permission request to the system permission dialog, shows save
 * progress and result alerts, and opens this app's system settings page. PhotoPermissionFeature
 * watches permission.request and launches the dialog for requests belonging to its owner, once per
 * request id. It reports the result through permission.answer and calls permission.cancel(owner)
 * when it leaves composition. PhotoDownloadFeedback draws a PhotoDownloadState as a progress pill
 * while saving and as an alert while an outcome is set. rememberPhotoSettingsAction builds a
 * callback that can serve as the alert's settings action.
 */
package vip.artpanda.android.works

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vip.artpanda.android.ui.IosAlertDialog
import vip.artpanda.android.ui.LocalizedText
import vip.artpanda.android.ui.localizeAppText

@Composable
internal fun PhotoPermissionFeature(
    permission: PhotoWritePermission,
    owner: ProjectOwner,
) {
    val request by permission.request.collectAsStateWithLifecycle()
    // Holds the id of the request whose dialog is open. rememberSaveable keeps it across
    // configuration changes, and keying on session and account resets it when either changes.
    val launchedRequestId = rememberSaveable(owner.session, owner.account) { mutableStateOf<String?>(null) }
    // The result is checked against the current request value rather than the one that was
    // launched, so a result for a replaced request or another owner is dropped without an answer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = permission.request.value
            ?.takeIf { it.id == launchedRequestId.value && it.owner == owner }
        // The id is cleared on every result, whether or not it matched, so a later request is free
        // to launch.
        launchedRequestId.value = null
        pending?.let { permission.answer(it, granted) }
    }
    LaunchedEffect(request) {
        // Skips requests for other owners and the one already in flight, so recomposition or a
        // restored id does not open a second dialog.
        request
            ?.takeIf { it.owner == owner && it.id != launchedRequestId.value }
            ?.let { pending ->
                launchedRequestId.value = pending.id
                try {
                    launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } catch (_: Exception) {
                    launchedRequestId.value = null
                    permission.answer(pending, false)
                }
            }
    }
    // Runs on leaving composition and also when permission or owner changes.
    DisposableEffect(permission, owner) { onDispose { permission.cancel(owner) } }
}

@Composable
internal fun BoxScope.PhotoDownloadFeedback(
    state: PhotoDownloadState,
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
) {
    if (state.saving) {
        // RoundedCornerShape(50) means 50 percent corners, which makes a pill; the pill sits
        // bottom-centre above the content.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
                .background(Color(0xFFF2F2F2).copy(alpha = 0.97f), RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            LocalizedText("正在保存到相册…", fontSize = 15.sp)
        }
    }
    // The alert stays up for as long as state.outcome is non-null.
    state.outcome?.let { outcome ->
        IosAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                if (outcome.offersSettings) {
                    // Dismisses first and then opens settings, so the alert does not stay behind
                    // over the settings page.
                    TextButton(onClick = { onDismiss(); onSettings() }, content = goToSettingsButton)
                } else {
                    TextButton(onClick = onDismiss, content = photoDownloadOkButton)
                }
            },
            dismissButton = {
                if (outcome.offersSettings) {
                    // A cancel button appears only beside the settings button; otherwise the
                    // single OK button is shown.
                    TextButton(onClick = onDismiss) { LocalizedText("取消") }
                }
            },
            title = { LocalizedText(outcome.title) },
            text = { LocalizedText(outcome.message) },
            containerColor = Color.White,
        )
    }
}

@Composable
internal fun rememberPhotoSettingsAction(): () -> Unit {
    val context = LocalContext.current
    // Remembered per context, so callers get a stable lambda across recompositions.
    return remember(context) {
        {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                )
            } catch (_: Exception) {
                // Any exception from startActivity, such as no activity handling the intent, falls
                // back to a long toast.
                Toast.makeText(
                    context,
                    localizeAppText(context.resources, "请在系统设置中打开 Artpanda 的权限页面。"),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
