/*
 * Holds one discovered projector's address, name, signal strength and sighting times.
 */
package vip.artpanda.android.projector

data class DiscoveredProjector(
    val address: String,
    val name: String,
    val rssi: Int,
    val firstSeen: Long,
    val lastSeen: Long,
)
