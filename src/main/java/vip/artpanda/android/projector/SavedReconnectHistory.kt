/*
 * Groups the device catalog, selected projector, Wi-Fi device records and scan capabilities into
 * one value.
 */
package vip.artpanda.android.projector

data class SavedReconnectHistory(
    val catalog: DeviceCatalog,
    val selected: SelectedProjectorSnapshot?,
    val networks: List<WifiDeviceRecord>,
    val capabilities: List<WifiScanCapability>,
)
