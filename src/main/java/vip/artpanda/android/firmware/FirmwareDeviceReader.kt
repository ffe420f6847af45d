/*
 * Reads a projector's firmware details over the LAN. read first fetches the current SSID. It then
 * has LanRouteRecovery resolve an address by probing /setting_get and decoding the identity. From
 * that address it reads /setting_get, /, /device_info and /setting_get again, and decodes the
 * results into a FirmwareDevice. guard runs before and after each suspending step, so cancellation
 * or a failing validate stops the sequence between reads.
 */
package vip.artpanda.android.firmware

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanReadRequest
import vip.artpanda.android.projector.LanRouteRecovery
import vip.artpanda.android.projector.LanTransport
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.WifiDeviceRecord

internal class FirmwareDeviceReader(
    private val transport: LanTransport,
    private val currentSsid: suspend () -> String?,
    private val validate: () -> Unit,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    // Stops when the coroutine is cancelled or the caller's validation fails.
    private suspend fun guard() {
        coroutineContext.ensureActive()
        validate()
    }

    suspend fun read(record: WifiDeviceRecord): FirmwareDevice {
        guard()
        val ssid = currentSsid()
        guard()
        // Each probe reads /setting_get with the recovery's time budget as its timeout.
        val route = LanRouteRecovery(elapsed).resolve(
            record, ssid, emptyList(), { guard() }
        ) { address, budget ->
            ProjectorLanIdentity.decode(transport.read(LanReadRequest(address, "/setting_get", timeoutMs = budget)))
        }
        guard()
        val settingFirst = readPath(route, "/setting_get")
        // The first settings read must match the record's device id; otherwise IDENTITY_MISMATCH
        // is thrown before any other path is read.
        if (!ProjectorLanIdentity.decode(settingFirst).matches(record.identity.deviceId)) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        val queryIndex = readPath(route, "/")
        val deviceInfo = readPath(route, "/device_info")
        val settingLast = readPath(route, "/setting_get")
        val version = FirmwareVersion.decode(settingFirst, queryIndex, record.identity.deviceId)
        return FirmwareDevice.decode(settingFirst, deviceInfo, settingLast, version, route.ipAddress)
    }

    private suspend fun readPath(route: WifiDeviceRecord, path: String): ByteArray {
        guard()
        return transport.read(
            LanReadRequest(route.ipAddress, path, permitsVersionDocument = path == "/")
        ).also { guard() }
    }
}
