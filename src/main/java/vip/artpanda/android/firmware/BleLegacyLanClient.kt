package vip.artpanda.android.firmware

import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.WifiLiveConnection

/**
 * BLE reads of a projector over its live link for the hotspot path: its device info (identity and
 * IP) and the Wi-Fi route it reports, while the link stays the runtime's current one.
 */
internal class BleLegacyLanClient(
    private val runtime: AccountHotspotFirmwareRuntime,
    private val peer: WifiLiveConnection,
) {
    suspend fun info(): DeviceInfo = readPeerInfo(runtime, peer)

    suspend fun decodeNetwork(info: DeviceInfo): FirmwareDeviceNetwork =
        readDeviceNetwork(peer, info, runtime, ProjectorProtocol.normalizeId(info.deviceId))
}
