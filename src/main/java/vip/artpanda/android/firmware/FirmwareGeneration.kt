/*
 * A public three-value firmware generation classification.
 */
package vip.artpanda.android.firmware

enum class FirmwareGeneration {
    UNKNOWN,
    LEGACY,
    SUPPORTED
}
