package vip.artpanda.android.projector

class HotspotDeviceSelection(
    known: List<String>,
    current: String?,
) {
    /**
     * Null when current is null or rejected by HotspotPolicy.
     */
    val currentSsid = current?.takeIf(HotspotPolicy::acceptsSsid)
    /**
     * Current first, then known, deduplicated: current "A", known ["B","A"] gives ["A","B"].
     */
    val ssids = listOfNotNull(currentSsid)
        .plus(known)
        .filter(HotspotPolicy::acceptsSsid)
        .distinct()

    // Only a known device other than the current one is a valid switch target.
    fun target(selection: String): String? =
        selection.takeUnless { it == currentSsid || it !in ssids }
}
