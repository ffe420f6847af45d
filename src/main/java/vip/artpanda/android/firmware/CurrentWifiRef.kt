/*
 * Wraps an AndroidProjectionWifi so that calling the instance returns its current Wi-Fi snapshot.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.projection.ProjectionWifiSnapshot

private class CurrentWifiRef(
    private val wifi: AndroidProjectionWifi,
) {
    operator fun invoke(): ProjectionWifiSnapshot = wifi.current()
}
