package vip.artpanda.android.firmware

import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.WifiLiveConnection

/** Run the device info read as an operation on the peer's link. */
internal suspend fun readPeerInfoViaLink(
    runtime: AccountHotspotFirmwareRuntime,
    peer: WifiLiveConnection,
): DeviceInfo = peer.link.operation { readPeerInfoDevice(runtime, peer, this) }
