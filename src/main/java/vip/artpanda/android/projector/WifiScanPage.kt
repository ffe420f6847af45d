/*
 * Parses one scan response frame into a page of networks, throwing WifiScanException on any
 * mismatch. The frame must carry the response command and the exact sequence the caller expects.
 * Its payload is a 12-byte header (version, status, session, offset, total, count, flags) followed
 * by count variable-length entries. Bit 0 of the flags byte becomes truncated.
 */
package vip.artpanda.android.projector

internal data class WifiScanPage(
    val status: WifiScanProtocol.Status,
    val session: Long,
    val offset: Int,
    val total: Int,
    val truncated: Boolean,
    val networks: List<ScannedWifiNetwork>,
) {
    companion object {
        fun decode(frame: BleFrame, expectedSequence: Int): WifiScanPage {
            if (frame.command != WifiScanProtocol.RESPONSE) throw WifiScanException(WifiScanError.WRONG_COMMAND)
            if (frame.sequence != expectedSequence) throw WifiScanException(WifiScanError.WRONG_SEQUENCE)
            val p = frame.payload
            // The upper bound fits a full page exactly: 12 header bytes plus 8 entries of at most
            // 10 + 32 bytes each is 348.
            if (p.size !in 12..WifiWire.MAX_PAYLOAD) malformed()
            if (p[0] != 1.toByte()) throw WifiScanException(WifiScanError.UNSUPPORTED_VERSION)
            val status = WifiScanProtocol.Status.entries.firstOrNull { it.code == p[1].unsigned() }
                ?: malformed()
            val session = WifiWire.u32(p, 2)
            val offset = WifiWire.u16(p, 6)
            val total = WifiWire.u16(p, 8)
            val count = p[10].unsigned()
            val flags = p[11].unsigned()
            if (session == 0L || flags and 0xFE != 0) malformed()
            when (status) {
                WifiScanProtocol.Status.PAGE -> {
                    // A page carries 1 to 8 of at most 64 networks; with total 20 and offset 16,
                    // count may be up to 4. An empty result reports total, offset and count all
                    // zero. Other statuses must be a bare header.
                    if (total > 64 || count > 8 ||
                        offset + count > total || (total == 0 && (offset != 0 || count != 0)) ||
                        (total != 0 && count == 0)
                    ) malformed()
                }
                else -> if (p.size != 12 || offset != 0 || total != 0 || count != 0 || flags != 0) malformed()
            }
            // Each entry: bssid(6), rssi(1), byte 7, channel(1), length(1), then `length` bytes.
            var position = 12
            val networks = ArrayList<ScannedWifiNetwork>(count)
            repeat(count) {
                if (position + 10 > p.size) malformed()
                val bssid = p.copyOfRange(position, position + 6)
                val rssi = p[position + 6].toInt()
                val channel = p[position + 8].unsigned()
                val securityLength = p[position + 9].unsigned()
                if (securityLength !in 1..32 || position + 10 + securityLength > p.size ||
                    channel !in 1..14 || rssi > 0 || p[position].unsigned() and 1 != 0 || bssid.all { it == 0.toByte() }
                ) malformed()
                networks += ScannedWifiNetwork(bssid, rssi, p[position + 7].unsigned(), channel,
                    p.copyOfRange(position + 10, position + 10 + securityLength))
                position += 10 + securityLength
            }
            // Bytes left over after the last entry make the page malformed, so count and entry
            // lengths must cover the payload exactly.
            if (position != p.size) malformed()
            return WifiScanPage(status, session, offset, total, flags and 1 == 1, networks)
        }

        private fun malformed(): Nothing = throw WifiScanException(WifiScanError.MALFORMED_PAGE)
    }
}
