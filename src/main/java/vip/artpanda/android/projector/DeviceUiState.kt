/*
 * Immutable snapshot of device screen state; defaults describe idle, hidden search, no devices or
 * target, default catalog, READY Bluetooth access, no error, nothing loaded.
 */
package vip.artpanda.android.projector

data class DeviceUiState(
    val phase: DiscoveryPhase = DiscoveryPhase.IDLE,
    val searchVisible: Boolean = false,
    val devices: List<DiscoveredProjector> = emptyList(),
    val target: DiscoveredProjector? = null,
    val connectedDevice: DiscoveredProjector? = null,
    val catalog: DeviceCatalog = DeviceCatalog(),
    val access: BluetoothAccess = BluetoothAccess.READY,
    val error: String? = null,
    val accountExpired: Boolean = false,
    val catalogLoaded: Boolean = false,
)
