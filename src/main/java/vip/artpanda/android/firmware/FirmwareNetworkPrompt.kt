/*
 * Carries an optional router SSID and whether internet is needed, false by default.
 */
package vip.artpanda.android.firmware

data class FirmwareNetworkPrompt(
    val routerSsid: String?,
    val needsInternet: Boolean = false,
)
