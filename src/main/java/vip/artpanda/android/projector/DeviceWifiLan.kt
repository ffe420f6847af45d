/*
 * Extends ProjectorLanInspection with two suspending requests aimed at a device address.
 */
package vip.artpanda.android.projector

interface DeviceWifiLan : ProjectorLanInspection {
    /**
     * Sends the network and password; failure surfaces as LanException.
     */
    @Throws(LanException::class)
    suspend fun submit(
        address: String,
        network: DeviceWifiNetwork,
        password: String,
    )
    suspend fun stationAddress(address: String): String?
}
