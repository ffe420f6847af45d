/*
 * Describes Bluetooth access to a projector: access state, scanning advertisements and connecting
 * to get a ProjectorLink. An address is resolvable only with READY access and an address that
 * DeviceCatalog accepts.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow

interface BluetoothTransport {
    fun access(): BluetoothAccess
    fun canResolve(address: String): Boolean = access() == BluetoothAccess.READY && DeviceCatalog.validAddress(address)
    fun connectedCandidates(): List<BluetoothAdvertisement> = emptyList()
    fun scan(): Flow<BluetoothAdvertisement>
    suspend fun connect(address: String, onStage: (BluetoothConnectStage) -> Unit = {}): ProjectorLink
    /**
     * The default just delegates to connect with the same stage callback.
     */
    suspend fun connectForProjection(address: String, onStage: (BluetoothConnectStage) -> Unit = {}): ProjectorLink =
        connect(address, onStage)
}
