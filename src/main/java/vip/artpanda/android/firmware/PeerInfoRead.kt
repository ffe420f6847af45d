package vip.artpanda.android.firmware

import vip.artpanda.android.projector.BleSessionOwnership
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.WifiLiveConnection

/** Read the peer's device info through the BLE session owner. */
internal suspend fun readPeerInfo(
    runtime: AccountHotspotFirmwareRuntime,
    peer: WifiLiveConnection,
): DeviceInfo = BleSessionOwnership.deviceInfoRead { readPeerInfoViaLink(runtime, peer) }
