/*
 * Pure checks for hotspot joins: accepted SSIDs and passphrases, confirming a join, cancelling or
 * resuming, and matching a saved name to a device ID.
 */
package vip.artpanda.android.projector

internal object HotspotPolicy {
    /**
     * Lone surrogates stay as their own values under codePoints, so the range check catches them
     * alongside ISO controls and format characters.
     */
    fun containsControl(value: String): Boolean = value.codePoints().anyMatch {
        Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() ||
            it in 0xD800 until 0xE000
    }

    /**
     * Sizes are UTF-8 bytes: "YM-ABC" is 6 bytes and passes, while the bare prefix fails length >
     * 3.
     */
    fun acceptsSsid(value: String): Boolean = value.length > 3 &&
        value.toByteArray().size <= 32 && (value.startsWith("YM-") || value.startsWith("YM_")) &&
        !containsControl(value)

    fun acceptsPassphrase(value: String, isOpen: Boolean): Boolean =
        isOpen || value.toByteArray().size in 8..63 && !containsControl(value)

    fun manualSsid(value: String): String? = value.trim().takeIf(::acceptsSsid)

    fun confirmsJoin(requested: String, current: String?): Boolean =
        acceptsSsid(requested) && requested == current

    fun shouldCancel(
        pageVisible: Boolean,
        inBackground: Boolean,
        awaitsSystem: Boolean
    ): Boolean = !pageVisible || inBackground && !awaitsSystem

    fun shouldResumeSearch(
        requestedAccount: String,
        activeAccount: String?,
        requestedAt: Long,
        now: Long
    ): Boolean = requestedAccount.isNotEmpty() && requestedAccount == activeAccount &&
        requestedAt > 0L && now >= requestedAt && now - requestedAt <= 15L * 60_000L

    /**
     * E.g. "aa:bb:cc:dd:ee:ff" normalizes to "AABBCCDDEEFF", which "YM-DDEEFF" matches by its last
     * six; zero or several distinct matches give null.
     */
    fun hotspotName(deviceId: String, known: List<String>): String? {
        val id = deviceId.uppercase().replace(":", "").replace("-", "")
        if (!id.matches(Regex("[0-9A-F]{12}"))) return null
        return known.filter(::acceptsSsid).filter { name ->
            val suffix = name.drop(3).uppercase()
            suffix.matches(Regex("[0-9A-F]+")) &&
                (suffix == id || suffix.length == 6 && id.endsWith(suffix))
        }.distinct().singleOrNull()
    }
}
