/*
 * Sends a device info request on a BLE operation and parses the returned frame into DeviceInfo.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.BleOperation
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.WifiLiveConnection

/** Request the device info over the operation and parse the reply frame. */
internal suspend fun readPeerInfoDevice(
    runtime: AccountHotspotFirmwareRuntime,
    peer: WifiLiveConnection,
    operation: BleOperation,
): DeviceInfo {
    // The sequence number is drawn from the operation. The lambda lets the request check whether
    // this peer is still the live connected route.
    val frame = runtime.infoRequests.request(
        operation,
        ProjectorProtocol.deviceInfoRequest(operation.nextSequence()),
        3,
    ) { isPeerOnline(runtime, peer) }
    return ProjectorProtocol.deviceInfo(frame, true)
}
