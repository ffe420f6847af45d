/*
 * Builds one scan snapshot from pages sent by a single peer in one session, each page starting at
 * the number of networks already held. accept checks sender, session, status, offset, matching
 * total and truncated flags, and repeated BSSIDs, throwing WifiScanException before any state
 * changes. Once the held count equals the announced total, snapshot returns the networks sorted by
 * signal, then SSID, security and BSSID.
 */
package vip.artpanda.android.projector

/** Collects scan pages into one contiguous, consistent snapshot. */
internal class WifiScanAccumulator(
    private val peer: String,
    private val session: Long,
) {
    private var total: Int? = null
    private var truncated: Boolean? = null
    private val networks = mutableListOf<ScannedWifiNetwork>()

    val nextOffset: Int get() = networks.size
    val complete: Boolean get() { val expected = total; return expected != null && expected == networks.size }

    fun accept(page: WifiScanPage, from: String) {
        if (from != peer) reject(WifiScanError.WRONG_DEVICE)
        if (page.session != session) reject(WifiScanError.WRONG_SESSION)
        if (page.status != WifiScanProtocol.Status.PAGE) {
            throw WifiScanException(WifiScanError.REMOTE_FAILURE, page.status.code)
        }
        // Rejects a page after completion, or one whose offset skips or repeats, e.g. offset 10
        // while 8 networks are held.
        if (complete || page.offset != nextOffset) reject(WifiScanError.OUT_OF_ORDER)
        if (total?.let { it != page.total } == true || truncated?.let { it != page.truncated } == true) {
            reject(WifiScanError.INCONSISTENT_SNAPSHOT)
        }
        val bssids = networks.mapTo(mutableSetOf()) { it.bssid.toList() }
        // Also catches a BSSID repeated within the same page, since each one is added to the set.
        if (page.networks.any { !bssids.add(it.bssid.toList()) }) reject(WifiScanError.INCONSISTENT_SNAPSHOT)
        total = page.total
        truncated = page.truncated
        networks.addAll(page.networks)
    }

    fun snapshot(): WifiScanSnapshot {
        if (!complete) throw WifiScanException(WifiScanError.INCOMPLETE)
        val ordered = networks.sortedWith(
            compareByDescending<ScannedWifiNetwork> { it.rssi }
                .thenComparator { first, second -> compareBytes(first.ssidBytes, second.ssidBytes) }
                .thenBy { it.security }
                .thenComparator { first, second -> compareBytes(first.bssid, second.bssid) },
        )
        return WifiScanSnapshot(peer, session, truncated == true, ordered)
    }

    private fun reject(error: WifiScanError): Nothing = throw WifiScanException(error)

    /**
     * Compares bytes as unsigned values, then by length, so a prefix sorts first.
     */
    private fun compareBytes(first: ByteArray, second: ByteArray): Int {
        for (index in 0 until minOf(first.size, second.size)) {
            if (first[index] != second[index]) {
                return first[index].unsigned().compareTo(second[index].unsigned())
            }
        }
        return first.size.compareTo(second.size)
    }
}
