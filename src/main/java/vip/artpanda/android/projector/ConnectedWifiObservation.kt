/*
 * Holds a snapshot of a device's reported Wi-Fi state, with optional SSID, IP and observation
 * time.
 */
package vip.artpanda.android.projector

data class ConnectedWifiObservation(
    val status: ConnectedWifiStatus = ConnectedWifiStatus.UNCONFIRMED,
    val ssid: String? = null,
    val ipAddress: String? = null,
    val observedAt: Long? = null
) {
    val connected get() = status == ConnectedWifiStatus.REPORTED_CONNECTED
            || status == ConnectedWifiStatus.VERIFIED_CONNECTED
    /**
     * Fresh only for ages 0 to 14999 ms, so a 15000 ms old snapshot is stale; future or missing
     * timestamps are never fresh.
     */
    fun fresh(now: Long) = observedAt?.let { now - it in 0 until VALID_FOR_MS } == true
    companion object { const val VALID_FOR_MS = 15000L }
}
