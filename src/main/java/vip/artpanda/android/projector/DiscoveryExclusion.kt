package vip.artpanda.android.projector

/**
 * Excludes a device with the same address, or one whose advertised name
 * carries the same MAC.
 */
data class DiscoveryExclusion(
    val address: String,
    val advertisedName: String,
) {
    fun excludes(device: DiscoveredProjector): Boolean =
        address == device.address ||
            ProjectorAdvertisement.advertisedMac(advertisedName)?.let {
                it == ProjectorAdvertisement.advertisedMac(device.name)
            } == true
}
