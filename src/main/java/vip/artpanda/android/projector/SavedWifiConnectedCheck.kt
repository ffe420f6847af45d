/*
 * Exposes the platform's Wi-Fi connected state as a function; null passes through unchanged.
 */
package vip.artpanda.android.projector

private class SavedWifiConnectedCheck(private val platform: PhoneWifiPlatform) : () -> Boolean? {
    override fun invoke(): Boolean? = platform.isWifiConnected()
}
