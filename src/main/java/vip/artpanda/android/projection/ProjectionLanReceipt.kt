/*
 * Records one LAN upload's outcome: device record, sequence, hash, status and response byte count.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.WifiDeviceRecord

data class ProjectionLanReceipt(
    val record: WifiDeviceRecord,
    val sequence: Long,
    val hash: Long,
    val status: Int,
    val responseByteCount: Int,
)
