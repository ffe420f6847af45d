package vip.artpanda.android.app

import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.projection.ProjectionWifiSnapshot

/**
 * Takes a new Wi-Fi snapshot on every call; with no Wi-Fi it throws, which its reader counts as no
 * Wi-Fi.
 */
internal class DevicesWifiSnapshot(
    private val receiver: AndroidProjectionWifi,
) : () -> ProjectionWifiSnapshot {
    override fun invoke() = checkNotNull(receiver.current()) { "No Wi-Fi" }
}
