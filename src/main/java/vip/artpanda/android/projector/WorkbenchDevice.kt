/*
 * Describes a named device; the other fields are optional, defaulting to null or false.
 */
package vip.artpanda.android.projector

data class WorkbenchDevice(
    val name: String,
    val deviceId: String? = null,
    val savedBluetooth: Boolean = false,
    val record: WifiDeviceRecord? = null,
    val bluetoothDisplayName: String? = null
)
