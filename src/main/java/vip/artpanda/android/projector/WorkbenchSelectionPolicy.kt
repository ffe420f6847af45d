package vip.artpanda.android.projector

/** Pure bonding, selection, and stale-target reconciliation rules. */
object WorkbenchSelectionPolicy {
    /** Returns the single known hotspot whose hex suffix is the full device ID or its last six digits. */
    fun hotspotName(deviceId: String, known: List<String>): String? {
        val identity = ProjectorProtocol.normalizeId(deviceId)
        // Only a 12-character normalized ID can be matched; any other length yields no hotspot.
        if (identity.length != 12) return null

        // Duplicate SSIDs count once, but two different matching hotspots yield null rather than a
        // guess.
        return known.filter { ssid ->
            if (!HotspotPolicy.acceptsSsid(ssid)) return@filter false
            // Skips the first three characters, and the rest must be hexadecimal.
            val suffix = ssid.drop(3).uppercase()
            suffix.all { it in "0123456789ABCDEF" } &&
                (suffix == identity || (suffix.length == 6 && identity.endsWith(suffix)))
        }.distinct().singleOrNull()
    }

    /** Prefers the hotspot SSID of a matching network record, then the Bluetooth name. */
    fun displayName(device: AddedProjector, networks: List<WifiDeviceRecord>): String? {
        val deviceId = device.deviceId
        val rememberedName = if (deviceId == null) {
            null
        } else {
            networks.firstOrNull { it.identity.matches(deviceId) }?.hotspotSsid
        }
        return rememberedName ?: device.name
    }

    /**
     * Converts the last Wi-Fi identity into the selected projector's Bluetooth transport target.
     *
     * A verified snapshot whose peer or device ID matches the selection carries its
     * Wi-Fi facts forward; a snapshot for another projector is returned unchanged.
     */
    fun bluetoothTarget(
        catalog: DeviceCatalog,
        verified: SelectedProjectorSnapshot?,
    ): SelectedProjectorSnapshot? {
        val selected = catalog.selected ?: return verified
        // A snapshot for another peer is kept unless the selected device ID equals its ID ignoring
        // case; a null selected ID never claims it.
        if (verified != null && verified.peer != selected.address) {
            val selectedId = selected.deviceId
            if (selectedId == null || !selectedId.equals(verified.deviceId, ignoreCase = true)) return verified
        }
        // With no verified snapshot, ssid and ipAddress become empty strings and deviceId falls
        // back to the selection's.
        return SelectedProjectorSnapshot(
            name = selected.name,
            ssid = verified?.ssid.orEmpty(),
            ipAddress = verified?.ipAddress.orEmpty(),
            deviceId = verified?.deviceId ?: selected.deviceId.orEmpty(),
            peer = selected.address,
            verifiedAtMillis = selected.lastConnectedAt,
            routingIdentifier = "BLE-ADDED:" + selected.id,
        )
    }

    /** Returns the persisted snapshot only when its peer or its (trimmed, case-insensitive) name matches. */
    fun matchedSnapshot(
        name: String,
        peer: String?,
        snapshot: SelectedProjectorSnapshot?,
    ): SelectedProjectorSnapshot? {
        if (snapshot == null) return null
        val trimmed = name.trim()
        // A blank name never matches by name, so only the peer can match then.
        return snapshot.takeIf {
            (peer != null && it.peer == peer) ||
                (trimmed.isNotEmpty() && it.name.equals(trimmed, ignoreCase = true))
        }
    }

}
