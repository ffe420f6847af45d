/*
 * Validates a projector GET request at construction. Any address, path, query or timeout outside
 * the admitted forms throws INVALID_ADDRESS.
 */
package vip.artpanda.android.projector

/** An exhaustive GET contract. Only canonical parameter order is admitted. */
data class LanReadRequest(
    val address: String,
    val path: String,
    val query: List<Pair<String, String>> = emptyList(),
    val timeoutMs: Long = if (path == "/wifi_get") 30_000L else 5_000L,
    val permitsVersionDocument: Boolean = false,
) {
    init {
        // Only /device_info may carry one parameter, named projection_delivery or _, with a
        // non-negative integer value, e.g. _=0.
        val bluetoothCheck = path == "/device_info" && query.size == 1 &&
            query[0].first in setOf("projection_delivery", "_") &&
            query[0].second.toLongOrNull()?.let { it >= 0L } == true
        // /wifi_get admits exactly forget_status=1 followed by a lowercase ssid_hex that
        // WifiRemovalPolicy.bytes accepts.
        val forgetCheck = path == "/wifi_get" && query.size == 2 &&
            query == listOf("forget_status" to "1", "ssid_hex" to query[1].second) &&
            query[1].second.let { ssid ->
                ssid == ssid.lowercase() && WifiRemovalPolicy.bytes(ssid) != null
            }
        val versionCheck = permitsVersionDocument && path == "/" && query.isEmpty()
        if ((!ProjectorLanAddress.valid(address) ||
                (!versionCheck && path !in listOf("/setting_get", "/device_info", "/wifi_get")) ||
                (permitsVersionDocument && !versionCheck) ||
                (query.isNotEmpty() && !bluetoothCheck && !forgetCheck) ||
                timeoutMs !in 1L..30_000L
        )
        ) {
            throw LanException(LanError.INVALID_ADDRESS)
        }
    }

    override fun toString() = "LanReadRequest(path=$path)"
}
