/*
 * Passes a DeviceInfo to the runtime and returns the network details it derives.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.DeviceInfo

private class ReadDeviceNetworkRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(device: DeviceInfo): FirmwareDeviceNetwork = runtime.readDeviceNetwork(device)
}
