/*
 * Holds the device ids for each transport and returns them trimmed and uppercased with the root
 * locale.
 */
package vip.artpanda.android.projection

import java.util.Locale

data class ProjectionEditorConnection(
    val wifiDeviceId: String = "",
    val bluetoothDeviceId: String = "",
    val connectedOverWifi: Boolean = false,
    val writesBlocked: Boolean = false,
) {
    /**
     * Any transport other than WIFI resolves to the Bluetooth id.
     */
    fun target(transport: ProjectionDraftTransport): String =
        (if (transport == ProjectionDraftTransport.WIFI) wifiDeviceId else bluetoothDeviceId)
            .trim().uppercase(Locale.ROOT)

    /**
     * Calibration always uses the Wi-Fi id, whichever transport is chosen.
     */
    val calibrationDeviceId: String
        get() = wifiDeviceId.trim().uppercase(Locale.ROOT)
}
