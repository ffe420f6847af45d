/*
 * Holds remembered hotspot SSIDs and a list of forgotten uppercased keys, each capped at 32
 * entries. Every mutator returns a new copy, and most of them end in normalized, which drops
 * duplicates and SSIDs that HotspotPolicy rejects. A forgotten key blocks remember and
 * mergeAuthorized until allowExplicit removes it.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

@Serializable
data class HotspotSavedNames(
    val names: List<String> = emptyList(),
    // Normalized keys, newest first.
    val forgotten: List<String> = emptyList(),
) {
    fun normalized(): HotspotSavedNames {
        // take(32) runs after distinct, so it keeps the first 32 entries, which are the newest
        // ones placed at the front.
        val normalizedNames =
            names.asSequence()
                .filter(HotspotPolicy::acceptsSsid)
                .distinct()
                .take(32)
                .toList()
        val normalizedForgotten =
            forgotten.asSequence()
                .filter(HotspotPolicy::acceptsSsid)
                .map { it.uppercase() }
                .distinct()
                .take(32)
                .toList()
        return copy(names = normalizedNames, forgotten = normalizedForgotten)
    }

    fun isForgotten(ssid: String): Boolean = ssid.uppercase() in forgotten

    fun allowExplicit(ssid: String): HotspotSavedNames {
        if (!HotspotPolicy.acceptsSsid(ssid)) return this
        val key = ssid.uppercase()
        return copy(forgotten = forgotten.filterNot { it == key })
    }

    fun remember(
        requested: String,
        current: String?,
    ): HotspotSavedNames =
        if (HotspotPolicy.confirmsJoin(requested, current) && !isForgotten(requested)) {
            copy(names = listOf(requested) + names).normalized()
        } else {
            this
        }

    fun mergeAuthorized(ssids: List<String>): HotspotSavedNames =
        copy(names = names + ssids.filterNot { isForgotten(it) }).normalized()

    fun forget(ssid: String): HotspotSavedNames {
        if (!HotspotPolicy.acceptsSsid(ssid)) return this
        // Removes the name in any letter case and puts its key first, so the key survives the
        // 32-entry cap.
        return copy(
            names = names.filterNot { it.equals(ssid, ignoreCase = true) },
            forgotten = listOf(ssid.uppercase()) + forgotten,
        ).normalized()
    }
}
