/*
 * Keeps one entry per device address from repeated scan sightings, smoothing signal strength and
 * carrying list position across address changes. record adds or updates entries and returns the
 * addresses it displaced, expire drops entries not seen within a grace period, and observations
 * reads them back in first-seen order.
 */
package vip.artpanda.android.projector

internal class LiveDeviceRegistry {
    private data class Entry(
        val address: String,
        var name: String,
        var signal: Double?,
        val firstSeen: Long,
        var lastSeen: Long,
        val order: Long
    ) {
        fun observation(): DiscoveredProjector = DiscoveredProjector(
            address,
            name,
            signal?.let {
                // Buckets the smoothed reading: -50 gives -50, -60 gives -65, and -85 gives -80.
                when {
                    it >= -55.0 -> -50
                    it >= -70.0 -> -65
                    else -> -80
                }
            } ?: BluetoothSignal.UNKNOWN,
            firstSeen,
            lastSeen
        )
    }

    private val entries = mutableMapOf<String, Entry>()
    /**
     * clear resets this, so order values restart from zero.
     */
    private var nextOrder = 0L

    val observations: List<DiscoveredProjector>
        get() = entries.values
            .sortedWith(compareBy<Entry> { it.order }.thenBy { it.address })
            .map { it.observation() }

    fun clear() {
        entries.clear()
        nextOrder = 0L
    }

    fun record(
        address: String,
        rawName: String,
        rssi: Int,
        now: Long
    ): Set<String> {
        val name = ProjectorAdvertisement.displayName(rawName)
        val signal = rssi.takeIf { BluetoothSignal.valid(it) }?.toDouble()
        entries[address]?.let { existing ->
            existing.name = name
            // Blends each new reading 70/30 into the old value: -60 followed by -70 gives -63.
            signal?.let {
                existing.signal = existing.signal?.let { current ->
                    current * 0.7 + it * 0.3
                } ?: it
            }
            existing.lastSeen = maxOf(existing.lastSeen, now)
            return emptySet()
        }
        // When a new address has the same complete name as an existing entry, it replaces that
        // entry and keeps its order and earlier firstSeen, so the list position stays the same.
        val identity = ProjectorAdvertisement.completeName(name)
        val stale = identity?.let { clean ->
            entries.values.firstOrNull { ProjectorAdvertisement.completeName(it.name) == clean }
        }
        if (stale != null) entries.remove(stale.address)
        entries[address] = Entry(
            address = address,
            name = name,
            signal = signal,
            firstSeen = minOf(stale?.firstSeen ?: now, now),
            lastSeen = now,
            order = stale?.order ?: nextOrder++
        )
        return if (stale != null) setOf(stale.address) else emptySet()
    }

    fun expire(
        now: Long,
        graceMs: Long = 18_000L,
        weakGraceMs: Long = 75_000L,
        weakThreshold: Double = -80.0
    ): Set<String> {
        if (graceMs < 0) return emptySet()
        val removed = entries.values.filter { entry ->
            val limit = if (weakGraceMs >= graceMs && entry.signal?.let { it <= weakThreshold } == true) {
                weakGraceMs
            } else {
                graceMs
            }
            now - entry.lastSeen > limit
        }.map(Entry::address).toSet()
        removed.forEach(entries::remove)
        return removed
    }
}
