/*
 * Builds the firmware network view of a device from a status reply, falling back to the device's
 * known IP address or to an unconfirmed network when the status call fails.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.WifiApiException
import vip.artpanda.android.projector.WifiApiReply
import vip.artpanda.android.projector.WifiScanError
import vip.artpanda.android.projector.WifiScanException

suspend fun readFirmwareDeviceNetwork(
    info: DeviceInfo,
    status: suspend () -> WifiApiReply
): FirmwareDeviceNetwork =
    try {
        FirmwareDeviceNetwork.fromStatus(info.ipAddress, status())
    } catch (error: WifiScanException) {
        // Only a timeout keeps the identity address; every other scan error is treated as
        // unconfirmed.
        if (error.kind == WifiScanError.TIMED_OUT) {
            FirmwareDeviceNetwork.fromIdentityAddress(info.ipAddress)
        } else {
            FirmwareDeviceNetwork.unconfirmed()
        }
    } catch (e: WifiApiException) {
        FirmwareDeviceNetwork.unconfirmed()
    }
