/*
 * Hands the SSID, which may be null, to the home Wi-Fi restore step.
 */
package vip.artpanda.android.firmware

private class RestoreHomeWifiRef(
    private val wifi: FirmwareHomeWifi,
) {
    suspend operator fun invoke(ssid: String?) = wifi.restore(ssid)
}
