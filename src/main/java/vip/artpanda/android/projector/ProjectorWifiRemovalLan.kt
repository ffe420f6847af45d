/*
 * Extends ProjectorLanInspection with suspending LAN calls for Wi-Fi removal on a projector
 * address: a snapshot, saved networks for that snapshot, forget status per network, and a forget
 * request.
 */
package vip.artpanda.android.projector

internal interface ProjectorWifiRemovalLan : ProjectorLanInspection {
    suspend fun removalSnapshot(address: String): WifiRemovalSnapshot

    suspend fun forgetStatus(
        address: String,
        network: WifiRemovalNetwork,
    ): WifiRemovalStatus

    suspend fun savedNetworks(
        address: String,
        snapshot: WifiRemovalSnapshot,
    ): List<WifiRemovalNetwork>

    suspend fun forget(request: LanForgetRequest)
}
