/*
 * Passes a recovered connection, its Wi-Fi device hint and the suspending currency check straight
 * to model.rememberRecoveredWifi.
 */
package vip.artpanda.android.projector

private class SavedWifiRecoveryRemember(private val model: DeviceViewModel) {
    suspend operator fun invoke(connection: ProjectorNetworkConnection, hint: WifiDeviceRecord, current: suspend () -> Boolean) {
        model.rememberRecoveredWifi(connection, hint, current)
    }
}
