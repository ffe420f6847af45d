/*
 * Delegates waiting on the given SSID to the home Wi-Fi helper's waitForReturn.
 */
package vip.artpanda.android.firmware

private class WaitForReturnRef(private val wifi: FirmwareHomeWifi) {
    suspend operator fun invoke(ssid: String) = wifi.waitForReturn(ssid)
}
