package vip.artpanda.android.firmware

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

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
        val initial = controller.deviceNetwork(target, { controller.startGuard(target, token) })
        if (initial == FirmwareDeviceNetwork.Hotspot) controller.selectedNetwork = initial
        withContext(Dispatchers.IO) { controller.effects.recordOperation(operation) }
        controller.startGuard(target, token)
        step.element = "manifest"
        controller.effects.trace("step=${step.element}")
        // Null when the device is on a router. Otherwise the first known home SSID is used, and
        // the phone's current SSID only if it is not the device's own network.
        val homeSsid = if (initial is FirmwareDeviceNetwork.Router) null else controller.downloadHomeSsid ?: controller.effects.pendingHomeSsid() ?: controller.effects.currentSsid()?.takeIf { it != target.ssid }
        // Blocks until the phone has internet, re-checking the guard after each prompt.
        while (initial is FirmwareDeviceNetwork.Router && !controller.effects.hasInternet()) {
            controller.awaitNetwork(FirmwareNetworkPrompt(initial.ssid, true), controller.effects.hasInternet)
            controller.startGuard(target, token)
        }
        val release = controller.effects.latest(homeSsid)
        controller.startGuard(target, token)
        step.element = "download"
        controller.effects.trace("step=${step.element}")
        controller.startReport(target, token, FirmwareUpgradePhase.Downloading(0.0))
        val bytes = controller.effects.download(release, homeSsid) { p -> controller.startReport(target, token, FirmwareUpgradePhase.Downloading(p.coerceIn(0.0, 1.0))) }
        controller.startGuard(target, token)
        controller.startReport(target, token, FirmwareUpgradePhase.Validating)
        step.element = "verify"
        controller.effects.trace("step=${step.element}")
        val signed = withContext(Dispatchers.Default) { controller.validator.approve(bytes, release.packageInfo) }
        controller.startGuard(target, token)
        controller.effects.verifyDownload(bytes, release)
        controller.startGuard(target, token)
        controller.startReport(target, token, FirmwareUpgradePhase.Checking)
        step.element = "device"
        controller.effects.trace("step=${step.element}")
        val live = controller.deviceNetwork(target, { controller.startGuard(target, token) })
        // If the device switched between router and hotspot mode since the first check, the
        // downloaded package no longer matches the path taken, so the run aborts.
        if ((initial is FirmwareDeviceNetwork.Router) != (live is FirmwareDeviceNetwork.Router)) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        val (endpoint, source) = controller.readOnDeviceNetwork(target, live, { controller.startGuard(target, token) }) {
            step.element = "hotspot"
            // The hotspot is planned at most once, even if the read retries this block.
            if (!requestedHotspot.element) { requestedHotspot.element = true; controller.effects.planHotspot(target) }
            controller.effects.trace("step=hotspot")
        }
        if (FirmwarePolicy.requiresForcedUpgrade(release.reportedVersion)) throw FirmwareException(FirmwareError.INCOMPATIBLE_VERSION)
        // An already installed package ends the run as up to date, with no upload.
        if (controller.catalog.installed(source, release.packageInfo.sha256)) {
            controller.modernConfirmed = true
            controller.mutable.update { it.copy(resetDeviceOnRestart = false, submitted = false) }
            controller.effects.versionChecked(target, true)
            controller.startReport(target, token, FirmwareUpgradePhase.UpToDate(release.reportedVersion))
            return
        }
        controller.catalog.admit(source, release, signed)
        val currentSource = controller.effects.readSource(endpoint, target.deviceId)
        controller.startGuard(target, token)
        // The source is read again after admit, and a different device or fingerprint aborts
        // before any bytes are sent.
        if (currentSource.deviceId != target.deviceId || source.fingerprint != currentSource.fingerprint) throw FirmwareException(FirmwareError.DEVICE_CHANGED)
        if (endpoint.wifi != null && controller.effects.phoneWifi() != endpoint.wifi) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        controller.resetDeviceOnRestart = controller.catalog.isLegacy(source)
        controller.submittedTarget = target
        controller.modernConfirmed = false
        controller.startReport(target, token, FirmwareUpgradePhase.Uploading(0.0))
        step.element = "upload"
        controller.effects.trace("step=${step.element}")
        // Once the whole body was sent, a failure only counts if the device rejected the package.
        try {
            // Progress is capped at 1.0. Once the body is sent, partial progress is no longer
            // reported.
            controller.effects.upload(bytes, endpoint) { p -> if (p >= 1.0) { sent.element = true; controller.startReport(target, token, FirmwareUpgradePhase.Submitted); controller.effects.trace("upload_body_sent") } else if (!sent.element) controller.startReport(target, token, FirmwareUpgradePhase.Uploading(p.coerceIn(0.0, 1.0))) }
        } catch (error: Exception) {
            // A rejection is rethrown even after the full body went out, and sent is cleared so
            // the failure is not treated as a submitted upload.
            if (error is FirmwareUpgradeException && error.kind == FirmwareUpgradeFailure.REJECTED) { sent.element = false; throw error }
            if (!sent.element) throw error
        }
        controller.startGuard(target, token)
        controller.startReport(target, token, FirmwareUpgradePhase.Submitted)

    }
}
