/*
 * Lists the stages of device Wi-Fi setup with two grouping flags.
 */
package vip.artpanda.android.projector

enum class DeviceWifiPhase {
    IDLE,
    READING,
    SENDING,
    VERIFYING,
    CONFIRMED,
    UNCONFIRMED,
    NEEDS_HOTSPOT,
    FAILED;

    /**
     * True for READING, SENDING and VERIFYING.
     */
    val busy: Boolean
        get() = this == READING || this == SENDING || this == VERIFYING

    /**
     * Like busy but excludes READING.
     */
    val configuring: Boolean
        get() = this == SENDING || this == VERIFYING
}
