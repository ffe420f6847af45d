/*
 * Pairs a Wi-Fi device record with a suspend check function that callers can invoke.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.WifiDeviceRecord

class ProjectionNetworkProof(
    val record: WifiDeviceRecord,
    val check: suspend () -> Unit,
)
