package vip.artpanda.android.firmware

import vip.artpanda.android.projector.WifiLiveConnection

/** The peer is still the live, connected route for this owner. */
internal fun isPeerOnline(runtime: AccountHotspotFirmwareRuntime, peer: WifiLiveConnection): Boolean {
    // When ownership has moved to another owner, the peer counts as offline whatever its link
    // state.
    if (runtime.currentOwner() != runtime.owner) return false
    val current = runtime.devices.coordinator.liveConnection.value
    return current?.context == peer.context && peer.link.connected.value
}
