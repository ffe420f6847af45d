/*
 * Pairs a firmware address with an optional Wi-Fi snapshot.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projection.ProjectionWifiSnapshot

data class FirmwareEndpoint(
    val address: String,
    val wifi: ProjectionWifiSnapshot? = null
) {
    companion object {
        /**
         * Fixed address, no snapshot.
         */
        val HOTSPOT = FirmwareEndpoint("192.168.68.1")
    }
}
