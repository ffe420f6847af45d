/*
 * Holds a projection device's twelve-digit uppercase hex id with optional Wi-Fi and Bluetooth
 * links; init rejects an invalid Wi-Fi record or any link not matching that id.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.WifiDeviceRecord

data class ProjectionDeviceTarget(
    val deviceId: String,
    val wifi: WifiDeviceRecord? = null,
    val bluetooth: ProjectionBleTarget? = null,
) {
    init {
        require(deviceId.matches(Regex("[0-9A-F]{12}")) && deviceId.any { it != '0' })
        require(wifi == null || (wifi.valid && wifi.identity.matches(deviceId)))
        require(bluetooth == null || bluetooth.deviceId == deviceId)
    }

    /**
     * Wi-Fi counts as connected only when a record exists; a missing link passes an empty id.
     */
    fun editorConnection(wifiConnected: Boolean, writesBlocked: Boolean = false) =
        ProjectionEditorConnection(
            wifi?.identity?.deviceId.orEmpty(),
            bluetooth?.deviceId.orEmpty(),
            wifiConnected && wifi != null,
            writesBlocked,
        )
}
