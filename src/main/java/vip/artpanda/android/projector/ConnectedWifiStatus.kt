/*
 * Confidence levels for a device's Wi-Fi state, from checking to verified connected.
 */
package vip.artpanda.android.projector

enum class ConnectedWifiStatus {
    CHECKING,
    UNCONFIRMED,
    DISCONNECTED,
    REPORTED_CONNECTED,
    VERIFIED_CONNECTED
}
