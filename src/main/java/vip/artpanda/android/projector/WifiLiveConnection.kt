/*
 * Bundles one projector's power context, discovery record and link with its onboarding history and
 * device IDs.
 */
package vip.artpanda.android.projector

data class WifiLiveConnection(
    val context: PowerContext,
    val device: DiscoveredProjector,
    val link: ProjectorLink,
    val history: WifiOnboardingHistory = WifiOnboardingHistory.NEW_DEVICE,
    val savedDeviceId: String? = null,
    val verifiedDeviceId: String? = null,
) {
    init {
        // All three parts must share one address, or construction throws IllegalArgumentException.
        require(context.address == device.address && link.address == device.address)
    }

    /** Reads the device-info frame (0x10) over this connection's link. */
    suspend fun readDeviceInfo(): DeviceInfo = ProjectorProtocol.deviceInfo(link.exchange(0x10))
}
