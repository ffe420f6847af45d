/*
 * Returns the phone's current Wi-Fi SSID from the runtime services, or null.
 */
package vip.artpanda.android.firmware

internal class PhoneSsidLookup(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(): String? = runtime.services.phoneWifi.currentSsid()
}
