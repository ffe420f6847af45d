/*
 * Sealed set of firmware check outcomes, with one shared optional latest version derived per case.
 */
package vip.artpanda.android.firmware

sealed interface FirmwareAvailability {
    data class Available(val release: FirmwareRelease) : FirmwareAvailability

    data class Current(val version: String) : FirmwareAvailability

    data object Unpublished : FirmwareAvailability

    val latestVersion: String?
        get() = when (this) {
            is Available -> release.reportedVersion
            is Current -> version
            // Only this case has no version.
            Unpublished -> null
        }
}
