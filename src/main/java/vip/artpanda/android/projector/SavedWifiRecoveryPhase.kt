/*
 * Lists the stages a saved Wi-Fi recovery can be in.
 */
package vip.artpanda.android.projector

enum class SavedWifiRecoveryPhase {
    IDLE,
    READING_BLE,
    VERIFYING_LAN,
    PENDING,
    READY,
    FAILED
}
