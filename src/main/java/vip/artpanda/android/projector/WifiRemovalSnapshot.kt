/*
 * Holds readiness, online state, connected SSID hex and its hash.
 */
package vip.artpanda.android.projector

internal data class WifiRemovalSnapshot(
    val ready: Boolean,
    val online: Boolean,
    val currentHex: String?,
    val ssidHash: Long,
)
