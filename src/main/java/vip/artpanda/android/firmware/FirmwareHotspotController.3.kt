package vip.artpanda.android.firmware

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorProtocol

internal data class FirmwareHotspotTarget(
    val deviceId: String,
    val ssid: String,
)

class FirmwareHotspotChoiceRequired : Exception("multiple device routes require a user choice")

internal sealed interface FirmwareDeviceNetwork {
    data object Hotspot : FirmwareDeviceNetwork
    data class Router(val address: String, val ssid: String?) : FirmwareDeviceNetwork
    data object Unconfirmed : FirmwareDeviceNetwork

    companion object {
        // A latched router route that the device now reports as hotspot can't be trusted.
        fun unconfirmed(): Nothing = throw IllegalStateException("device network route is unconfirmed")
    }
}

internal class FirmwareHotspotController internal constructor(
    private val effects: Effects,
) : Closeable {
    private var selectedNetwork: FirmwareDeviceNetwork? = null

    // Reads the device identity over BLE, retrying with a growing delay; a mismatching
    // identity is never retried.
    private suspend fun readIdentity(
        target: FirmwareHotspotTarget,
        guard: suspend () -> Unit
    ): DeviceInfo {
        for (attempt in 1 until MAX_IDENTITY_READS) {
            guard()
            val identity = try {
                effects.readBle(target.deviceId)
            } catch (error: Exception) {
                // Only outside cancellation propagates at once; a timeout counts as a failed read
                // and is retried.
                if (error is CancellationException &&
                    error !is TimeoutCancellationException
                ) throw error
                guard()
                // The third failure, or any identity mismatch, is rethrown as is.
                if (attempt == 3 ||
                    error is LanException &&
                    error.kind == LanError.IDENTITY_MISMATCH
                ) throw error
                // Backoff grows linearly: 1,500 ms after attempt 1, 3,000 ms after attempt 2.
                delay(attempt * 1_500L)
                continue
            }
            guard()
            // The target id is compared unchanged, so it must already be in normalized form.
            if (ProjectorProtocol.normalizeId(identity.deviceId) != target.deviceId) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
            return identity
        }
        throw LanException(LanError.INVALID_IDENTITY)
    }

    @Throws(FirmwareHotspotChoiceRequired::class)
    suspend fun deviceNetwork(
        target: FirmwareHotspotTarget,
        guard: suspend () -> Unit
    ): FirmwareDeviceNetwork {
        val identity = readIdentity(target, guard)
        val latched = selectedNetwork
        // A latched hotspot skips the network query, but the identity is still re-read first.
        if (latched == FirmwareDeviceNetwork.Hotspot) return latched

        val networkMode = effects.readNetwork(identity)
        guard()
        when (networkMode) {
            is FirmwareDeviceNetwork.Router -> {
                return networkMode
            }
            FirmwareDeviceNetwork.Hotspot -> {
                if (latched is FirmwareDeviceNetwork.Router) {
                    FirmwareDeviceNetwork.unconfirmed()
                }
                return networkMode
            }
            FirmwareDeviceNetwork.Unconfirmed -> Unit
        }

        var latchedRouter = latched as? FirmwareDeviceNetwork.Router
        val phoneNetwork = effects.currentSsid()
        val snapshot = effects.phoneWifi()
        guard()
        // Hotspot is inferred only with no latched router, the phone on the target SSID, and that
        // address in the Wi-Fi snapshot.
        if (
            latchedRouter == null &&
            phoneNetwork == target.ssid &&
            snapshot?.contains("192.168.68.1") == true
        ) {
            return FirmwareDeviceNetwork.Hotspot
        }
        // Router discovery is skipped while the phone's whole SSID matches the device pattern.
        if (
            snapshot != null &&
            phoneNetwork?.matches(DEVICE_SSID_PATTERN) != true
        ) {
            val discovered = effects.findRouter(
                target,
                snapshot,
                latchedRouter?.address,
            )
            guard()
            if (discovered != null) {
                effects.trace("version_route lan_verified")
                // The latched SSID is kept only when discovery found the same address.
                if (latchedRouter?.address != discovered) latchedRouter = null
                return FirmwareDeviceNetwork.Router(
                    address = discovered,
                    ssid = latchedRouter?.ssid,
                )
            }
        }
        // A latched router is the fallback when discovery fails or is skipped.
        val candidate = latchedRouter
        if (candidate != null) {
            return candidate
        }
        throw FirmwareHotspotChoiceRequired()
    }

    private companion object {
        val DEVICE_SSID_PATTERN = Regex("(?i)YM-[0-9a-f]{6}")
        const val MAX_IDENTITY_READS = 4
    }
}
