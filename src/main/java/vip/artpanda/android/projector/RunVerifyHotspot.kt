package vip.artpanda.android.projector

import kotlinx.coroutines.withContext

internal suspend fun LanConnectionCoordinator.runVerifyHotspot(
    ssid: String,
    token: Long,
): WifiDeviceRecord {
    // Rejects an SSID the policy refuses before any I/O or network probe.
    if (!HotspotPolicy.acceptsSsid(ssid)) throw LanException(LanError.INVALID_ADDRESS)
    val expected = withContext(io) { expectedHotspotRecord(ssid) }
    // Each suspension can outlive this attempt, so re-check the token afterwards.
    requireCurrent(token)
    requireHotspot(ssid, token)
    // The projector is reached at its fixed hotspot gateway address.
    val identity = lan.identity("192.168.68.1", expected?.identity?.deviceId.orEmpty())
    requireCurrent(token)
    if (!identity.matchesHotspot(ssid)) throw LanException(LanError.IDENTITY_MISMATCH)
    lan.runtime("192.168.68.1")
    requireCurrent(token)
    requireHotspot(ssid, token)
    return WifiDeviceRecord(identity, ssid, "192.168.68.1", expected?.routerSsid)
}
