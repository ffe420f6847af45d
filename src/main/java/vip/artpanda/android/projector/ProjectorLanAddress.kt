/*
 * Parses and checks IPv4 host strings and tests subnet membership.
 */
package vip.artpanda.android.projector

object ProjectorLanAddress {
    const val HOTSPOT = "192.168.68.1"

    // Parses a dotted IPv4 address; null unless it has exactly four canonical octets in 0..255.
    fun octets(value: String): List<Int>? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return parts.map { part ->
            val number = part.toIntOrNull()
            // The return leaves octets itself, not just the map lambda; the round-trip check
            // rejects forms such as "01".
            if (number == null || number !in 0..255 || number.toString() != part) return null
            number
        }
    }

    // Accepts only private (10/8, 172.16/12, 192.168/16) or link-local host addresses.
    fun valid(value: String): Boolean {
        val ip = octets(value) ?: return false
        // Network and broadcast-looking last octets are refused whatever the real prefix.
        if (ip[3] == 0 || ip[3] == 255) return false
        return ip[0] == 10 ||
            (ip[0] == 172 && ip[1] in 16..31) ||
            (ip[0] == 192 && ip[1] == 168) ||
            (ip[0] == 169 && ip[1] == 254)
    }

    /**
     * Octets not reached by the prefix get a zero mask and always match.
     */
    fun inSubnet(address: String, network: ByteArray, prefix: Int): Boolean {
        if (prefix !in 0..32 || network.size != 4) return false
        val ip = octets(address) ?: return false
        return ip.indices.all { index ->
            val bits = (prefix - index * 8).coerceIn(0, 8)
            val mask = (0xFF shl (8 - bits)) and 0xFF
            (ip[index] and mask) == (network[index].unsigned() and mask)
        }
    }
}
