/*
 * Strips the double quotes around an SSID and returns null unless the quotes are present and the
 * inner text is 1–32 UTF-8 bytes.
 */
package vip.artpanda.android.projector

object PhoneWifiName {
    fun decode(value: String?): String? {
        if (value == null || value.length < 2 || value.first() != '"' || value.last() != '"') return null
        val decoded = value.substring(1, value.lastIndex)
        val size = decoded.toByteArray(Charsets.UTF_8).size
        return decoded.takeIf { size in 1..32 }
    }
}
