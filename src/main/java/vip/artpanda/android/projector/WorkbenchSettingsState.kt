/*
 * Holds settings-sheet state: the target shown, a target kept after dismissal, two permission
 * flags and the observed Wi-Fi.
 */
package vip.artpanda.android.projector

data class WorkbenchSettingsState(
    val sheet: WorkbenchSettingsTarget? = null,
    val afterDismissal: WorkbenchSettingsTarget? = null,
    val canConfigure: Boolean = false,
    val canForget: Boolean = false,
    val wifi: ConnectedWifiObservation = ConnectedWifiObservation()
) {
    /**
     * Stays true while only afterDismissal is set.
     */
    val presented: Boolean
        get() = sheet != null || afterDismissal != null
}
