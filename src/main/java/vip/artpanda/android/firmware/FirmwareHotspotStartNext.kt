/*
 * Runs one firmware upgrade attempt for a projector. startNext waits for any earlier probe, checks
 * the target and token with guard, prepares effects, and then runs FirmwareHotspotStartNext inside
 * effects.exclusive. The worker moves through the identity, manifest, download, verify, device and
 * upload steps, and records its progress in Ref holders it shares with startNext: the current
 * step, whether the hotspot was requested and whether the body was sent. startNext reads those
 * holders after a failure to choose the final phase and message. Its finally block disconnects the
 * hotspot if needed, releases the operation and may send a version-check notification.
 */
package vip.artpanda.android.firmware

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanException

internal suspend fun FirmwareHotspotController.startNext(previousProbe: Job?, target: FirmwareHotspotTarget, token: Long, operation: UUID) {
    // The holders are passed by reference to the worker, so the catch and finally blocks see how
    // far it got. step starts at "identity" because the worker first reads the device network.
    val step = Ref.ObjectRef<String>().apply { element = "identity" }
    val requestedHotspot = Ref.BooleanRef()
    val bodySent = Ref.BooleanRef()
    try {
        previousProbe?.join()
        // The check runs after each suspension because the target or token may have changed while
        // this attempt was waiting.
        guard(target, token)
        effects.prepare(target)
        guard(target, token)
        effects.exclusive {
            FirmwareHotspotStartNext(this, target, step, bodySent, token, operation, requestedHotspot).execute()
        }
    } catch (error: Exception) {
        // The trace records the step, the error class, the cause class and bodySent for diagnosis.
        effects.trace("step=${step.element} failure=${error.javaClass.simpleName} cause=${error.cause?.javaClass?.simpleName} bodySent=${bodySent.element}")
        // Only an attempt whose token still matches the current revision writes its outcome. For
        // example, token 4 while revision is 5 leaves the state untouched.
        if (active && current() && revision == token) {
            mutable.update {
                it.copy(
                    // Once the body reached the device the upgrade counts as submitted, whatever failed afterwards.
                    phase = if (bodySent.element) FirmwareUpgradePhase.Submitted
                    else FirmwareUpgradePhase.Failed(
                        when (error) {
                            is FirmwareHomeUnavailable,
                            is FirmwareHotspotException,
                            is FirmwarePackageException,
                            is FirmwareException,
                            is FirmwareUpgradeException,
                            is LanException -> error.message.orEmpty()
                            is BleBusyException -> "蓝牙正在处理其他操作，请稍候再试。"
                            is BluetoothFailure -> error.message ?: "未能读取设备身份，请重新连接蓝牙后再升级。"
                            is TimeoutCancellationException -> when (step.element) {
                                "identity" -> "读取设备信息超时，请检查蓝牙连接后重试。"
                                "hotspot" -> "连接设备热点超时，请靠近投影仪后重试。"
                                else -> "读取升级信息超时，请检查连接后重试。"
                            }
                            is IOException -> if (step.element in setOf("manifest", "download")) {
                                "固件下载失败，请确认手机可以访问互联网后重试。"
                            } else {
                                "设备连接中断，请重新连接后检查升级。"
                            }
                            is CancellationException -> "升级已停止，尚未向设备发送固件。"
                            else -> when (step.element) {
                                "identity" -> "读取设备信息失败，请重新连接蓝牙后重试。"
                                "hotspot" -> "系统未能连接设备热点，请检查 Wi-Fi 和定位权限后重试。"
                                "manifest" -> "读取升级文件失败，请检查手机网络后重试。"
                                "download" -> "读取升级文件失败，请检查手机网络后重试。"
                                else -> "暂时无法完成升级，请重新检查。"
                            }
                        },
                    ),
                )
            }
        }
    } finally {
        // The worker sets requestedHotspot only while it connects to the hotspot, so this attempt
        // disconnects only a connection it asked for.
        if (requestedHotspot.element) effects.disconnect()
        // NonCancellable lets the release run even when this coroutine was cancelled, so the
        // operation acquired by the worker is always handed back.
        withContext(NonCancellable + Dispatchers.IO) {
            ReleaseOperation(this@startNext, operation)()
        }
        // modernConfirmed is set by the worker only when the catalog already lists the package as
        // installed.
        if (active && current() && revision == token && modernConfirmed) {
            withContext(NonCancellable) { VersionCheckNotifier(this@startNext, target)() }
        }
    }
}

/**
 * Performs the steps of one attempt in a fixed order. It calls guard after every suspending call
 * and writes step, sent and requestedHotspot so that startNext can interpret any failure.
 */
internal class FirmwareHotspotStartNext(
    private val controller: FirmwareHotspotController,
    private val target: FirmwareHotspotTarget,
    private val step: Ref.ObjectRef<String>,
    private val sent: Ref.BooleanRef,
    private val token: Long,
    private val operation: UUID,
    private val requestedHotspot: Ref.BooleanRef,
) {
    suspend fun execute() {
        val initial = controller.deviceNetwork(target, { controller.guard(target, token) })
        // Only a hotspot result is kept as the selected network; a router result leaves the field
        // unchanged.
        if (initial == FirmwareDeviceNetwork.Hotspot) controller.selectedNetwork = initial
        // The operation is acquired before any network work, and startNext's finally block
        // releases it.
        withContext(Dispatchers.IO) { controller.store.acquire(operation) }
        controller.guard(target, token)
        step.element = "manifest"
        controller.effects.trace("step=${step.element}")
        // In router mode no home SSID is used. Otherwise the first available of the download SSID,
        // the pending SSID or the current SSID is used, and the current SSID is dropped if it
        // equals the device's own hotspot SSID.
        val homeSsid = if (initial is FirmwareDeviceNetwork.Router) null else controller.downloadHomeSsid ?: controller.effects.pendingHomeSsid() ?: controller.effects.currentSsid()?.takeIf { it != target.ssid }
        // In router mode the loop prompts repeatedly until the phone has internet access, and it
        // re-checks the token after every wait.
        while (initial is FirmwareDeviceNetwork.Router && !controller.effects.hasInternet()) {
            controller.awaitNetwork(FirmwareNetworkPrompt(initial.ssid, true), controller.effects.hasInternet)
            controller.guard(target, token)
        }
        val release = controller.effects.latest(homeSsid)
        controller.guard(target, token)
        step.element = "download"
        controller.effects.trace("step=${step.element}")
        controller.report(target, token, FirmwareUpgradePhase.Downloading(0.0))
        // Progress is clamped before reporting. For example, 1.2 is reported as 1.0 and -0.1 as
        // 0.0.
        val bytes = controller.effects.download(release, homeSsid) { p -> controller.report(target, token, FirmwareUpgradePhase.Downloading(p.coerceIn(0.0, 1.0))) }
        controller.guard(target, token)
        controller.report(target, token, FirmwareUpgradePhase.Validating)
        step.element = "verify"
        controller.effects.trace("step=${step.element}")
        // Signature verification runs on the Default dispatcher. The second, separate check is
        // effects.verifyDownload.
        val signed = withContext(Dispatchers.Default) { SignedDownloadVerifier(controller, bytes, release)() }
        controller.guard(target, token)
        controller.effects.verifyDownload(bytes, release)
        controller.guard(target, token)
        controller.report(target, token, FirmwareUpgradePhase.Checking)
        step.element = "device"
        controller.effects.trace("step=${step.element}")
        val live = controller.deviceNetwork(target, { controller.guard(target, token) })
        // The device must still be in the same mode as at the start. If it was Router at first and
        // is Hotspot now, true != false and the attempt fails with DEVICE_CHANGED.
        if ((initial is FirmwareDeviceNetwork.Router) != (live is FirmwareDeviceNetwork.Router)) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        val (endpoint, source) = controller.readOnDeviceNetwork(
            target, live, { controller.guard(target, token) },
            StartConnectAndRead(step, controller, requestedHotspot, target, token),
        )
        if (FirmwarePolicy.requiresForcedUpgrade(release.reportedVersion)) throw FirmwareException(FirmwareError.INCOMPATIBLE_VERSION)
        // An already installed package ends the attempt as UpToDate without uploading. Setting
        // modernConfirmed makes startNext's finally block send the version check.
        if (controller.catalog.installed(source, release.packageInfo.sha256)) {
            controller.modernConfirmed = true
            controller.resetDeviceOnRestart = false
            controller.submittedTarget = null
            controller.effects.versionChecked(target, true)
            controller.report(target, token, FirmwareUpgradePhase.UpToDate(release.reportedVersion))
            return
        }
        controller.catalog.admit(source, release, signed)
        val currentSource = controller.effects.readSource(endpoint, target.deviceId)
        controller.guard(target, token)
        // The source is read again right before the upload, so a swapped device or a changed
        // fingerprint stops the attempt.
        if (currentSource.deviceId != target.deviceId || source.fingerprint != currentSource.fingerprint) throw FirmwareException(FirmwareError.DEVICE_CHANGED)
        if (endpoint.wifi != null && controller.effects.phoneWifi() != endpoint.wifi) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        controller.resetDeviceOnRestart = controller.catalog.isLegacy(source)
        controller.submittedTarget = target
        controller.modernConfirmed = false
        controller.report(target, token, FirmwareUpgradePhase.Uploading(0.0))
        step.element = "upload"
        controller.effects.trace("step=${step.element}")
        // Once the whole body was sent, a failure only counts if the device rejected the package.
        try {
            // At p >= 1.0 the body counts as sent and Submitted is reported. Smaller values are
            // reported only while the body is not yet sent, so a late lower value cannot move the
            // phase back to Uploading.
            controller.effects.upload(bytes, endpoint) { p -> if (p >= 1.0) { sent.element = true; controller.report(target, token, FirmwareUpgradePhase.Submitted); controller.effects.trace("upload_body_sent") } else if (!sent.element) controller.report(target, token, FirmwareUpgradePhase.Uploading(p.coerceIn(0.0, 1.0))) }
        } catch (error: Exception) {
            // A rejection clears sent so that startNext reports Failed rather than Submitted. Any
            // other error is rethrown only if the body was not fully sent.
            if (error is FirmwareUpgradeException && error.kind == FirmwareUpgradeFailure.REJECTED) { sent.element = false; throw error }
            if (!sent.element) throw error
        }
        controller.guard(target, token)
        controller.report(target, token, FirmwareUpgradePhase.Submitted)

    }
}
