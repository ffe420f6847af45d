/*
 * Reads a device's network status inside one BLE link operation, where a BleWifiTransport wraps
 * the operation and a WifiApiClient's status call feeds readFirmwareDeviceNetwork.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.BleWifiTransport
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.WifiApiClient
import vip.artpanda.android.projector.WifiLiveConnection

internal suspend fun readDeviceNetwork(
    peer: WifiLiveConnection,
    info: DeviceInfo,
    runtime: AccountHotspotFirmwareRuntime,
    id: String,
): FirmwareDeviceNetwork = peer.link.operation {
    val operation = this
    val transport = BleWifiTransport(
        channel = operation,
        peer = peer.device.address,
        elapsed = InfoRequestsClock,
        isCurrent = suspend { runtime.readDeviceNetworkValid(id, peer) },
    )
    val api = WifiApiClient(transport, peer.device.address, InfoRequestsClock)
    val network = readFirmwareDeviceNetwork(info, api::getStatus)
    // The check runs again after the read, so a peer that changed during it fails with
    // DEVICE_CHANGED and no network is returned.
    if (!runtime.readDeviceNetworkValid(id, peer)) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
    network
}
