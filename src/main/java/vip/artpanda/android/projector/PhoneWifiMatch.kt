/*
 * Decides whether a scanned network's raw SSID bytes name the phone's own network, or another band
 * of the same router. match returns NONE for an empty phone name, a channel outside 1–14 (the 2.4
 * GHz range), or bytes WifiWire.utf8 rejects. It then tries an exact byte match. Failing that,
 * split turns both names into a family and an optional band suffix and compares the families.
 */
package vip.artpanda.android.projector

import java.util.Locale

object PhoneWifiMatch {
    fun match(
        phone: String,
        scanned: ByteArray,
        channel: Int,
    ): Match {
        if (phone.isEmpty() || channel !in 1..14) return Match.NONE
        val scannedText = WifiWire.utf8(scanned) ?: return Match.NONE
        if (phone.toByteArray(Charsets.UTF_8) contentEquals scanned) return Match.SAME_SSID
        val phoneParts = split(phone)
        val scannedParts = split(scannedText)
        // For example, phone "Home-5G" against scanned "Home_2.4G" gives the family "Home" on both
        // sides with a 2.4 band, so the result is DUAL_BAND_NAME. Scanned "Home-5G" against phone
        // "Home" gives NONE, because the scanned band is 5.
        return if (
            phoneParts.first.isNotEmpty() &&
            phoneParts.first == scannedParts.first &&
            (phoneParts.second != null || scannedParts.second != null) &&
            scannedParts.second != Band.FIVE
        ) {
            Match.DUAL_BAND_NAME
        } else {
            Match.NONE
        }
    }

    private fun split(name: String): Pair<String, Band?> {
        val suffixes =
            listOf(
                "2.4ghz" to Band.TWO_POINT_FOUR,
                "2_4ghz" to Band.TWO_POINT_FOUR,
                "2.4g" to Band.TWO_POINT_FOUR,
                "2_4g" to Band.TWO_POINT_FOUR,
                "2g" to Band.TWO_POINT_FOUR,
                "5ghz" to Band.FIVE,
                "5g" to Band.FIVE,
            )
        for ((suffix, band) in suffixes) {
            val markers =
                listOf(
                    "-$suffix",
                    "_$suffix",
                    " $suffix",
                    " ($suffix)",
                    "($suffix)",
                    "（$suffix）",
                    "[$suffix]",
                )
            for (marker in markers) {
                // Only the comparison is lowercased. dropLast cuts the original name, so the
                // family keeps its case, as in "Home-5G" giving "Home".
                if (!name.lowercase(Locale.ROOT).endsWith(marker)) continue
                val family = name.dropLast(marker.length)
                // A name made only of a marker, such as "-5g", gives an empty family and is
                // returned whole, with no band.
                if (family.isNotEmpty()) return family to band
            }
        }
        return name to null
    }

    private enum class Band {
        TWO_POINT_FOUR,
        FIVE,
    }

    enum class Match {
        SAME_SSID,
        DUAL_BAND_NAME,
        NONE,
    }
}
