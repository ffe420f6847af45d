package vip.artpanda.android.firmware

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanException

internal suspend fun FirmwareHotspotController.startNext(previousProbe: Job?, target: FirmwareHotspotTarget, token: Long, operation: UUID) {
    // Tags the stage reached; the failure message below is chosen from it, so it changes before
    // that stage's first call.
    var step = "identity"
    var requestedHotspot = false
    var bodySent = false
    try {
        // Let any previous probe finish before this start touches the device.
        previousProbe?.join()
        startGuard(target, token)
        effects.prepare(target)
        // The guard runs again after every suspending call, because target or token can change
        // while waiting.
        startGuard(target, token)
        effects.exclusive {
            beginExclusive(target, token, operation)
            startGuard(target, token)
            // Set before the request, so the finally block still disconnects if requestSession
            // itself throws.
            requestedHotspot = true
            effects.requestSession(target)
            waitForSession(target, token)
            step = "manifest"
            startGuard(target, token)
            val usable = effects.downloadSignedRelease(target)
            startGuard(target, token)
            entry = usable
            saveOpenContest("confirmation_waiting")
            updatePhase(FirmwareUpgradePhase.WaitingConfirmation)
            step = "device"
            // Set before submitting, so any failure from here on is reported as Submitted rather
            // than Failed.
            bodySent = true
            effects.submitConfirmedRelease(target, usable)
            updatePhase(FirmwareUpgradePhase.Submitted)
        }
    } catch (error: Exception) {
        effects.trace("step=$step failure=${error.javaClass.simpleName} cause=${error.cause?.javaClass?.simpleName} bodySent=$bodySent")
        // Only a run that is still active, current and on this revision writes its outcome; a
        // stale run leaves state alone.
        if (active && current() && revision == token) {
            mutable.update {
                // TimeoutCancellationException must stay above CancellationException, which it
                // extends.
                it.copy(
                    // Once the body reached the device the upgrade counts as submitted, whatever failed afterwards.
                    phase = if (bodySent) FirmwareUpgradePhase.Submitted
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
                            is TimeoutCancellationException -> when (step) {
                                "identity" -> "读取设备信息超时，请检查蓝牙连接后重试。"
                                "hotspot" -> "连接设备热点超时，请靠近投影仪后重试。"
                                else -> "读取升级信息超时，请检查连接后重试。"
                            }
                            is IOException -> if (step in setOf("manifest", "download")) {
                                "固件下载失败，请确认手机可以访问互联网后重试。"
                            } else {
                                "设备连接中断，请重新连接后检查升级。"
                            }
                            is CancellationException -> "升级已停止，尚未向设备发送固件。"
                            else -> when (step) {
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
        if (requestedHotspot) effects.disconnect()
        // NonCancellable lets cleanup finish even when this coroutine was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            finishUpgrade(operation)
        }
        if (active && current() && revision == token && modernConfirmed) {
            withContext(NonCancellable) { confirmModernUpgrade(target) }
        }
    }
}
