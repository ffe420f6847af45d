/*
 * Connects to one candidate endpoint and reads its firmware source snapshot, calling the
 * controller's guard after each suspending effect. For the hotspot candidate it first reports
 * ConnectingHotspot, sets requestedHotspot, joins target.ssid and then reports Checking. The
 * shared step reference records which stage was last entered. A snapshot whose deviceId differs
 * from the target's raises IDENTITY_MISMATCH rather than being returned.
 */
package vip.artpanda.android.firmware

import kotlin.jvm.internal.Ref
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

internal class StartConnectAndRead(
    private val step: Ref.ObjectRef<String>,
    private val controller: FirmwareHotspotController,
    private val requestedHotspot: Ref.BooleanRef,
    private val target: FirmwareHotspotTarget,
    private val token: Long,
) : suspend (FirmwareEndpoint) -> Pair<FirmwareEndpoint, LegacyFirmwareSnapshot> {
    override suspend fun invoke(candidate: FirmwareEndpoint): Pair<FirmwareEndpoint, LegacyFirmwareSnapshot> {
        if (candidate == FirmwareEndpoint.HOTSPOT) {
            controller.report(target, token, FirmwareUpgradePhase.ConnectingHotspot)
            step.element = "hotspot"
            controller.effects.trace("step=${step.element}")
            // Set before connect, so the caller sees true even if connect throws.
            requestedHotspot.element = true
            controller.effects.connect(target.ssid)
            controller.guard(target, token)
            controller.report(target, token, FirmwareUpgradePhase.Checking)
        }
        step.element = "device"
        val snapshot = controller.effects.readSource(candidate, target.deviceId)
        controller.guard(target, token)
        // The guard call has already run after the read when this identity check is made.
        if (snapshot.deviceId != target.deviceId) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        return candidate to snapshot
    }
}
