/*
 * The Wi-Fi actions in the connection flow: check, configure, retry or enter the workbench.
 */
package vip.artpanda.android.projector

enum class ConnectionWifiAction {
    CHECKING,
    CONFIGURE,
    RETRY,
    ENTER_WORKBENCH
}
