/*
 * Holds one saved network to forget, checked on construction and rendered as a query string in
 * which every byte is percent-encoded.
 */
package vip.artpanda.android.projector

data class WifiRemovalNetwork(
    val index: Int,
    val bssid: String,
    val hex: String,
) {
    init {
        // Index must fit in 0..255, and hex must be lowercase and decodable by
        // WifiRemovalPolicy.bytes.
        require(index in 0..255 && WifiRemovalPolicy.bytes(hex) != null &&
            hex == hex.lowercase())
        val bytes = bssid.toByteArray(Charsets.UTF_8)
        // The BSSID may be at most 64 UTF-8 bytes and must contain no control characters.
        require(bytes.size <= 64 && !LanJson.hasControl(bssid))
    }

    val encodedQuery: String
        get() {
            // Percent-encodes every byte, not only reserved characters.
            fun encode(bytes: ByteArray): String =
                bytes.joinToString("") {
                    "%${it.unsigned().toString(16).uppercase().padStart(2, '0')}"
                }
            return "index=$index&bssid=${encode(bssid.toByteArray(Charsets.UTF_8))}" +
                "&ssid=${encode(WifiRemovalPolicy.bytes(hex)!!)}"
        }

    /**
     * Leaves the BSSID and SSID out of the string form.
     */
    override fun toString(): String = "WifiRemovalNetwork(index=$index)"
}
