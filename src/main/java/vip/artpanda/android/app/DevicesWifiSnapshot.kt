package vip.artpanda.android.app

import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.projection.ProjectionWifiSnapshot

/**
 * Takes a new Wi-Fi snapshot on every call.
 */
private class DevicesWifiSnapshot(
    private val receiver: AndroidProjectionWifi,
) : () -> ProjectionWifiSnapshot {
    override fun invoke() = receiver.current()
}
