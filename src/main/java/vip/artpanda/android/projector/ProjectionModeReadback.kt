/*
 * Ties a decoded mode snapshot to the device record and network it came from.
 */
package vip.artpanda.android.projector

import vip.artpanda.android.projection.ProjectionWifiSnapshot

data class ProjectionModeReadback(
    val record: WifiDeviceRecord,
    val network: ProjectionWifiSnapshot,
    val snapshot: ProjectionModeSnapshot,
)
