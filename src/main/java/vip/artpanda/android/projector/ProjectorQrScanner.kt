/*
 * Shows a camera QR scanner screen that checks camera permission, then shows a progress state, an
 * error with a retry button, a settings link or the live preview, and passes each decoded payload
 * to the caller. ProjectorQrScanner wraps ProjectorRawQrScanner and accepts only payloads that
 * HotspotQrCode.parse can read. The raw scanner keeps the permission, error and session state and
 * picks the screen through ProjectorQrContent. QrCamera owns a BarcodeView, starts a single decode
 * each time it becomes active, and stops and pauses the camera when it goes inactive or leaves
 * composition.
 */
package vip.artpanda.android.projector

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import vip.artpanda.android.ui.ArtpandaColors
import vip.artpanda.android.ui.LocalizedText

@Composable
fun ProjectorQrScanner(
    onCode: (HotspotQrCode) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    // A payload that parse rejects becomes the error text shown by the raw scanner, so the preview
    // stays hidden until the user retries; an accepted one goes to onCode and returns null to
    // clear the message.
    ProjectorRawQrScanner(
        onPayload = { raw ->
            val qr = HotspotQrCode.parse(raw)
            if (qr == null) {
                "首次添加请扫描投影仪的热点联网二维码；网页二维码或其他 Wi-Fi 不能用于添加新设备。"
            } else {
                onCode(qr)
                null
            }
        },
        onCancel = onCancel,
        modifier = modifier,
        active = active,
    )
}

// onPayload returns a message to show, or null when the payload was accepted.
@Composable
fun ProjectorRawQrScanner(
    onPayload: (String) -> String?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    val context = LocalContext.current
    // ready stays false until the first permission check or request has finished, which keeps the
    // progress indicator up; allowed holds the latest camera grant result.
    var ready by remember { mutableStateOf(false) }
    var allowed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // error replaces the preview whenever it is non-null; session is the key that makes QrCamera
    // be built again on each retry.
    var session by remember { mutableIntStateOf(0) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        allowed = it
        ready = true
    }
    // Coming back from the app settings screen reads the grant again, since the user may have
    // changed it there.
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    // Runs once per composition: an existing grant skips the dialog, otherwise the request
    // callback sets both allowed and ready.
    LaunchedEffect(Unit) {
        allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (allowed) ready = true else permission.launch(Manifest.permission.CAMERA)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Reads the grant again on every return to RESUMED, so a permission changed outside the app is
    // picked up; before ready is set this does nothing and leaves the first request to decide.
    LaunchedEffect(lifecycleState) {
        if (ready && lifecycleState == Lifecycle.State.RESUMED) {
            allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }
    }
    // Retry clears the error and increments session, which brings the preview back, because the
    // message branch hides the preview until error is null.
    ProjectorQrContent(
        resolved = ready,
        allowed = allowed,
        message = error,
        onCancel = onCancel,
        onRetry = { error = null; session++ },
        onSettings = {
            try {
                // Opens this app's details page; if the launch throws, the user gets a message
                // instead.
                settings.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
            } catch (_: Exception) {
                error = "无法打开系统设置，请在手机设置中允许相机权限。"
            }
        },
        modifier = modifier,
        preview = {
            key(session) {
                // Scanning runs only while the caller allows it and the lifecycle is RESUMED, so
                // leaving the screen pauses the camera. The result of onPayload replaces error, so
                // a rejected code shows its message and an accepted one leaves error null. Because
                // session wraps this in key, each retry builds a new QrCamera with a new
                // BarcodeView and gate.
                QrCamera(
                    active = active && lifecycleState == Lifecycle.State.RESUMED,
                    modifier = Modifier.fillMaxSize(),
                    onPayload = { raw -> error = onPayload(raw) },
                    onFailure = { error = "相机扫描暂时不可用，可以返回后手动连接。" },
                )
            }
        },
    )
}

@Composable
fun ProjectorQrContent(
    resolved: Boolean,
    allowed: Boolean,
    message: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    preview: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        HotspotHeader("扫描设备二维码", onCancel)
        Column(Modifier.weight(1f).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            // Branch order matters: the progress state wins until permission is resolved, then any
            // message is shown even when the camera is allowed, and only a granted camera with no
            // message shows the preview.
            when {
                !resolved -> { CircularProgressIndicator(); LocalizedText("正在确认相机权限") }
                message != null -> { LocalizedText(message, textAlign = TextAlign.Center); Button(onRetry) { LocalizedText("重新打开相机") } }
                !allowed -> { LocalizedText("当前无法使用相机扫描，可允许相机权限后重试，或返回使用手动连接。", textAlign = TextAlign.Center); TextButton(onSettings) { LocalizedText("去系统设置开启相机权限") } }
                else -> {
                    // weight(1f) lets the preview take the space left in the column, and heightIn
                    // keeps it at least 160 dp tall.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .heightIn(min = 160.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color.Black),
                    ) { preview() }
                    LocalizedText("对准投影仪显示的二维码。二维码内容只用于本次设备连接。", color = ArtpandaColors.secondary, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun QrCamera(
    active: Boolean,
    modifier: Modifier,
    onPayload: (String) -> Unit,
    onFailure: () -> Unit,
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the long-lived BarcodeView callbacks call the newest lambdas
    // without building the view again.
    val latestPayload by rememberUpdatedState(onPayload)
    val latestFailure by rememberUpdatedState(onFailure)
    // Each callback below acts only when gate.accept returns true for its session, and both
    // teardown paths call gate.stop before stopping the camera.
    val gate = remember { ProjectorQrGate() }
    var session by remember { mutableIntStateOf(0) }
    // The view is built once per context; the state listener sends a camera error to onFailure
    // after stopping decoding and pausing.
    val view = remember(context) {
        BarcodeView(context).apply {
            isSaveEnabled = false
            isUseTextureView = true
            decoderFactory = DefaultDecoderFactory(ProjectorQrDecoder.formats, ProjectorQrDecoder.hints, "UTF-8", 2)
            addStateListener(object : CameraPreview.StateListener {
                override fun previewSized() = Unit
                override fun previewStarted() = Unit
                override fun previewStopped() = Unit
                override fun cameraClosed() = Unit
                override fun cameraError(error: Exception) {
                    // session is read when the error arrives, so the check uses the session from
                    // the latest begin call.
                    if (gate.accept(session)) { stopDecoding(); pause(); latestFailure() }
                }
            })
        }
    }
    // Keyed on active: turning active off disposes the previous run, which stops and pauses the
    // camera, and turning it on again starts a new session with gate.begin.
    DisposableEffect(view, active) {
        if (active) {
            session = gate.begin()
            // The callback keeps this copy, so a result from an older run is checked against the
            // session it was started with.
            val currentSession = session
            view.decodeSingle(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    if (!gate.accept(currentSession)) return
                    // Stopping and pausing before handing up the payload releases the camera, so a
                    // rejected code needs a retry to scan again.
                    view.stopDecoding()
                    view.pause()
                    latestPayload(result.text)
                }

                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) = Unit
            })
            try {
                // resume starts the camera; a throw here is reported as a failure only if the
                // session is still accepted.
                view.resume()
            } catch (_: Exception) {
                if (gate.accept(currentSession)) latestFailure()
            }
        }
        onDispose {
            gate.stop()
            view.stopDecoding()
            view.pause()
        }
    }
    // onRelease repeats the teardown for when the view itself leaves composition.
    AndroidView(
        factory = { view },
        modifier = modifier,
        onRelease = {
            gate.stop()
            it.stopDecoding()
            it.pause()
        },
    )
}
