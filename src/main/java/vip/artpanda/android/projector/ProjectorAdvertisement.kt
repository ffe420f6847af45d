/*
 * Recognizes projector advertisements by name prefix or service UUID, and turns advertised names
 * into labels and normalized identifiers.
 */
package vip.artpanda.android.projector

object ProjectorAdvertisement {
    fun isYmName(raw: String?): Boolean {
        val value = raw.orEmpty().trim().lowercase()
        // Requires a separator after the prefix, so "ym_x" and "ym-" pass but "ym" and "yma" fail.
        return value.length > 2 && value.startsWith("ym") && value[2] in "_- "
    }

    /**
     * Accepts on the name alone, or on any listed service UUID once it is trimmed and uppercased.
     */
    fun accepted(name: String?, services: List<String>): Boolean = isYmName(name) || services.any { service ->
        val uuid = service.trim().uppercase()
        uuid in setOf(
            "AE30",
            "AF30",
            "0000AE30-0000-1000-8000-00805F9B34FB",
            "0000AF30-0000-1000-8000-00805F9B34FB",
        )
    }

    fun displayName(raw: String?): String = raw.orEmpty().trim().ifEmpty { "YM 投影仪" }

    fun advertisedMac(raw: String): String? {
        val trimmed = raw.trim()
        val upper = trimmed.uppercase()
        if (!upper.startsWith("YM_") && !upper.startsWith("YM-")) return null
        val token = upper.drop(3)
        if (token.length != 12 || token.any { it !in "0123456789ABCDEF" }) return null
        if (token == "000000000000" || token == "FFFFFFFFFFFF") return null
        // For example, "ym_a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
        return token.chunked(2).joinToString(":")
    }

    fun completeName(raw: String): String? {
        val value = raw.trim().uppercase().takeIf(this::isYmName) ?: return null
        val suffix = value.drop(3)
        // Needs at least four letters or digits after the separator: "ym_ab12" gives "YM_AB12",
        // while "ym_a1" gives null.
        return value.takeIf { suffix.count { it in 'A'..'Z' || it in '0'..'9' } >= 4 }
    }

    /**
     * False when a is not a complete name; b is only trimmed and uppercased before comparing.
     */
    fun sameAdvertisedIdentity(a: String, b: String): Boolean =
        completeName(a)?.let { it == b.trim().uppercase() } ?: false
}
