package vip.artpanda.android.projector

internal object LanRoutePolicy {
    fun known(record: WifiDeviceRecord, currentSsid: String?): List<String> =
        buildList {
            if (currentSsid == record.hotspotSsid) add("192.168.68.1")
            listOfNotNull(record.ipAddress, record.lastLanAddress)
                .filter { it != "192.168.68.1" && ProjectorLanAddress.valid(it) }
                .distinct()
                .forEach(::add)
        }

    fun subnetCandidates(address: String, prefix: Int): List<String> {
        if (prefix !in 1..32) return emptyList()
        // Shifting and masking to 32 bits keeps the top `prefix` bits, so prefix 24 gives
        // 0xFFFFFF00, which is 255.255.255.0.
        val mask = ((0xFFFF_FFFFL shl (32 - prefix)) and 0xFFFF_FFFFL)
        val netmask = listOf(mask ushr 24 and 255, mask ushr 16 and 255, mask ushr 8 and 255, mask and 255)
            .joinToString(".")
        return subnetCandidates(address, netmask)
    }

    fun subnetCandidates(address: String, netmask: String): List<String> {
        if (!ProjectorLanAddress.valid(address)) return emptyList()
        val current = number(address) ?: return emptyList()
        val mask = number(netmask) ?: return emptyList()
        val hostMask = 0xFFFF_FFFFL xor mask
        // Only contiguous netmasks are accepted.
        if (mask == 0L || (hostMask + 1L) and hostMask != 0L) return emptyList()
        val network = current and mask
        val broadcast = network or hostMask
        // Candidates are taken from the /24 that contains the current address.
        val prefix = current and 0xFFFF_FF00L
        // Only the last octet varies, so a /16 is swept within its own /24 only.
        return (1L..254L)
            .mapNotNull { value ->
                val candidate = prefix or value
                if (candidate == current || candidate <= network || candidate >= broadcast) return@mapNotNull null
                if ((candidate and mask) != network) return@mapNotNull null
                listOf(candidate ushr 24 and 255, candidate ushr 16 and 255, candidate ushr 8 and 255, candidate and 255)
                    .joinToString(".")
                    .takeIf { it != "192.168.68.1" && ProjectorLanAddress.valid(it) }
            }
    }

    /**
     * Packs the four octets big-endian into one Long, and returns null when octets rejects the
     * text.
     */
    private fun number(address: String): Long? =
        ProjectorLanAddress.octets(address)?.fold(0L) { value, octet -> (value shl 8) or octet.toLong() }
}
