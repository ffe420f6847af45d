/*
 * Pairs a firmware generation with an optional version string.
 */
package vip.artpanda.android.firmware

data class FirmwareVersionVerdict(
    val generation: FirmwareGeneration,
    val version: String? = null
)
