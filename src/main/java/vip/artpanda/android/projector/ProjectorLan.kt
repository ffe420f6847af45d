/*
 * Suspending contract for querying a projector's identity and its Wi-Fi networks by address.
 */
package vip.artpanda.android.projector

interface ProjectorLan {
    suspend fun identity(
        address: String,
        expectedDeviceId: String
    ): ProjectorLanIdentity

    @Throws(LanException::class)
    suspend fun networks(address: String): List<DeviceWifiNetwork>
}
