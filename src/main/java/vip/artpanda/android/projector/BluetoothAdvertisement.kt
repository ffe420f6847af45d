/*
 * Holds one scan result: device address, optional name, service identifiers, signal strength and
 * elapsed milliseconds.
 */
package vip.artpanda.android.projector

data class BluetoothAdvertisement(
    val address: String,
    val name: String?,
    val services: List<String>,
    val rssi: Int,
    val elapsedMs: Long,
)
