/*
 * Immutable state for the firmware hotspot flow, with one loading flag derived from its fields.
 */
package vip.artpanda.android.firmware

data class FirmwareHotspotState(
    val target: FirmwareHotspotTarget? = null,
    val phase: FirmwareUpgradePhase = FirmwareUpgradePhase.Idle,
    val dialog: Boolean = false,
    val legacyRequired: Boolean = false,
    val permissionRequest: Long = 0,
    val available: Boolean = false,
    val versionCheckOnly: Boolean = false,
    val restartError: String? = null,
    val versionMessage: String? = null,
    val readingIdentity: Boolean = false,
    val returningToWifi: Boolean = false,
    val networkPrompt: FirmwareNetworkPrompt? = null,
    val hotspotChoice: Boolean = false,
    val reportedVersion: String? = null,
) {
    /**
     * A non-null networkPrompt forces false; otherwise readingIdentity alone gives true, or
     * versionCheckOnly together with phase Checking or returningToWifi does, e.g. versionCheckOnly
     * and returningToWifi true with no prompt gives true.
     */
    val versionLoading: Boolean
        get() = networkPrompt == null && (readingIdentity || (versionCheckOnly && (phase == FirmwareUpgradePhase.Checking || returningToWifi)))
}
