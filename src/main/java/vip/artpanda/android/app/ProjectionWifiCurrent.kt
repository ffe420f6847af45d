/*
 * Exposes the Android projection Wi-Fi's current snapshot, or null, as a no-argument function.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.projection.ProjectionWifiSnapshot

class ProjectionWifiCurrent(private val wifi: AndroidProjectionWifi) : () -> ProjectionWifiSnapshot? {
    override fun invoke() = wifi.current()
}
