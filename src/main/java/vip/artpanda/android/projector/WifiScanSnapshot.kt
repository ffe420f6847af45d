/*
 * Pairs a session and peer with its networks and truncated flag.
 */
package vip.artpanda.android.projector

data class WifiScanSnapshot(
    val peer: String,
    val session: Long,
    val truncated: Boolean,
    val networks: List<ScannedWifiNetwork>,
)
