/*
 * Removes one projector, named by a normalized twelve-hex-digit id, from a session's hotspot
 * history, scan capability, catalog, Wi-Fi and selection stores, in that order. Every step must
 * report success and the session must still be current; otherwise an IOException stops the
 * sequence and later stores stay untouched.
 */
package vip.artpanda.android.projector

import java.io.IOException

internal class FirmwareDeviceCacheReset(
    private val session: String,
    private val current: () -> Boolean,
    private val catalog: DeviceCatalogStore,
    private val wifi: WifiDeviceStore,
    private val capabilities: WifiScanCapabilityStore,
    private val hotspots: HotspotHistoryStore,
    private val selected: SelectedProjectorStore,
) {
    /** Fails unless the step was saved and the session is still current. */
    private fun requireSaved(saved: Boolean) {
        if (!saved || !current()) throw IOException("Device history was not cleared")
    }

    fun clear(deviceId: String, name: String, ssid: String, peer: String?) {
        val id = ProjectorProtocol.normalizeId(deviceId)
        // Requires twelve uppercase hex digits with at least one nonzero digit, else
        // IllegalArgumentException.
        require(Regex("[0-9A-F]{12}").matches(id) && id.any { it != '0' })
        requireSaved(current())
        val selectedSnapshot = selected.snapshot(session)
        // Refuse while a different projector is selected.
        requireSaved(selectedSnapshot == null || selectedSnapshot.deviceId == id)
        val removedDevices = catalog.read(session).devices.filter { clearMatches(id, peer, it) }
        // Gathers every name the device may appear under, e.g. id 001122AABBCC adds YM-AABBCC,
        // deduplicated.
        val aliases = (listOf(name, ssid, "YM-${id.takeLast(6)}") +
                removedDevices.map(AddedProjector::name) +
                listOfNotNull(selectedSnapshot?.name) +
                listOfNotNull(wifi.forDevice(session, id)?.hotspotSsid)).distinct()
        // Forget every known name of the reset device in the hotspot history.
        requireSaved(hotspots.updateGuarded(current) { aliases.fold(it) { history, old -> history.forget(old) } } != null)
        requireSaved(capabilities.forget(session, id))
        requireSaved(catalog.updateGuarded(session, current) { value ->
            value.copy(
                value.devices.filterNot { clearMatches(id, peer, it) },
                null
            )
        } != null)
        requireSaved(wifi.forget(session, id))
        requireSaved(selected.clear(session))
    }

    /**
     * Matches by id ignoring case; a record without an id matches only when its address equals the
     * given peer, ignoring case.
     */
    private fun clearMatches(id: String, peer: String?, record: AddedProjector): Boolean =
        record.deviceId?.equals(id, true) == true || record.deviceId == null && peer != null && record.address.equals(peer, true)
}
