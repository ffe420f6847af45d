/*
 * Immutable snapshot of saved networks, selection and hotspot names; the defaults mean empty and
 * not yet loaded.
 */
package vip.artpanda.android.projector

data class ProjectorHomeHistory(
    val networks: List<WifiDeviceRecord> = emptyList(),
    val selected: SelectedProjectorSnapshot? = null,
    val hotspots: HotspotSavedNames = HotspotSavedNames(),
    val loaded: Boolean = false,
    val error: String? = null,
)
