/*
 * Phases of loading the Wi-Fi list, as tracked by WifiListState.
 */
package vip.artpanda.android.projector

enum class WifiListPhase { IDLE, VERIFYING, SCANNING, READY, FAILED }
