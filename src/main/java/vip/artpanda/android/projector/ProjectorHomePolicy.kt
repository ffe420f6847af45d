/*
 * Decides what the projector home screen shows and allows, from snapshots of saved Wi-Fi records,
 * the device catalog, the live Bluetooth peer and a saved reconnect plan; no function keeps state
 * between calls. routeHint builds a Wi-Fi routing hint. devices builds the list that selectedName
 * and bluetoothDisplayName then read by name and device id. bluetoothLive is the shared live-link
 * check that mayObserveLan reuses.
 */
package vip.artpanda.android.projector

internal object ProjectorHomePolicy {
    fun routeHint(
        connection: ProjectorNetworkConnection,
        saved: WifiDeviceRecord?,
    ): WifiDeviceRecord? {
        // A missing or invalid fresh hint gives null, so the saved record is never returned on its
        // own.
        val fresh = WifiDeviceRecord.routingHint(connection)?.takeIf { it.valid } ?: return null
        if (fresh.routerSsid != null) return fresh
        // Borrow the router SSID from the saved record when it belongs to the same device.
        return if (saved?.identity?.matches(fresh.identity.deviceId) == true) fresh.copy(routerSsid = saved.routerSsid) else fresh
    }

    fun bluetoothName(
        session: String,
        account: String,
        catalog: DeviceCatalog,
        networks: List<WifiDeviceRecord>,
        peer: WifiLiveConnection?,
        plan: SavedReconnectPlan?,
    ): String? {
        // A plan for this account wins outright and its displayName is returned even when that is
        // null.
        plan?.takeIf { it.accountId == account }?.let { return it.displayName }
        // Only a peer from the current session with a connected link counts; its catalog display
        // name is preferred over the name it reports itself.
        if (peer?.context?.accountSession == session && peer.link.connected.value) {
            return catalog.devices.firstOrNull { it.address == peer.device.address }
                ?.let { WorkbenchSelectionPolicy.displayName(it, networks) }
                ?: peer.device.name
        }
        return catalog.selected?.let { WorkbenchSelectionPolicy.displayName(it, networks) }
    }

    fun devices(
        history: ProjectorHomeHistory,
        catalog: DeviceCatalog,
        currentHotspot: String?,
        bluetoothName: String?,
    ): List<WorkbenchDevice> {
        val validNetworks = history.networks.filter { it.valid }
        // Candidates are remembered hotspot names, SSIDs of valid saved networks and catalog
        // display names; HotspotDeviceSelection turns them and the current hotspot into ssids, and
        // forgotten names are then dropped.
        val hotspotNames = history.hotspots.names + validNetworks.map { it.hotspotSsid }
        return HotspotDeviceSelection(
            hotspotNames + catalog.devices.mapNotNull { WorkbenchSelectionPolicy.displayName(it, validNetworks) },
            currentHotspot,
        ).ssids.filterNot { history.hotspots.isForgotten(it) }.map { name ->
            val projector = catalog.devices.firstOrNull {
                it.name.equals(name, ignoreCase = true) ||
                    WorkbenchSelectionPolicy.displayName(it, validNetworks).equals(name, ignoreCase = true)
            }
            // The remembered selection applies only if complete and named like this entry, or if
            // this entry is the Bluetooth name and maps to the selection's device id as a hotspot
            // name.
            val selected = history.selected
                ?.takeIf { it.complete && (it.name == name || name == bluetoothName && WorkbenchSelectionPolicy.hotspotName(it.deviceId, listOf(name)) != null) }
            // Lookup order is an SSID match, then the projector's device id, then the selection's
            // id, and last the selection's own routing hint, which need not be in validNetworks.
            val mapped = validNetworks.firstOrNull { it.hotspotSsid.equals(name, ignoreCase = true) }
                ?: projector?.deviceId?.let { id -> validNetworks.firstOrNull { it.identity.matches(id) } }
                ?: selected?.let { detail ->
                    validNetworks.firstOrNull { it.identity.matches(detail.deviceId) } ?: detail.routingHint()
                }
            WorkbenchDevice(
                name = name,
                deviceId = mapped?.identity?.deviceId ?: projector?.deviceId,
                savedBluetooth = projector != null ||
                    history.selected?.let { current ->
                        current.peer != null &&
                            (current.name.equals(name, ignoreCase = true) || mapped?.identity?.matches(current.deviceId) == true)
                    } == true,
                record = mapped,
            )
        }
    }

    /**
     * The focused name beats the Wi-Fi name, which beats the Bluetooth name, and each counts only
     * if listed; an empty list gives an empty string.
     */
    fun selectedName(
        devices: List<WorkbenchDevice>,
        focused: String?,
        wifiName: String?,
        bluetoothName: String?,
    ): String = listOfNotNull(focused, wifiName, bluetoothName)
        .firstOrNull { candidate -> devices.any { it.name == candidate } }
        ?: devices.firstOrNull()?.name.orEmpty()

    fun bluetoothDisplayName(
        device: WorkbenchDevice,
        catalog: DeviceCatalog,
        selected: SelectedProjectorSnapshot?,
    ): String? {
        val detail = selected?.takeIf { item -> item.complete && item.peer != null && if (device.deviceId != null) device.deviceId.equals(item.deviceId, true) else item.name.equals(device.name, true) }
        // Device ids decide alone when both sides have one; otherwise the peer address or the name
        // must match, and with no catalog hit the selection's name is used only if its advertised
        // MAC equals the peer.
        return catalog.devices.firstOrNull { projector ->
            if (device.deviceId != null && projector.deviceId != null) {
                projector.deviceId.equals(device.deviceId, true)
            } else {
                projector.address.equals(detail?.peer, true) || projector.name.equals(device.name, true)
            }
        }?.name ?: detail?.let { item ->
            item.name?.takeIf { ProjectorAdvertisement.advertisedMac(it).equals(item.peer, true) }
        }
    }

    fun bluetoothLive(
        session: String,
        account: String,
        peer: WifiLiveConnection?,
        plan: SavedReconnectPlan?,
    ): Boolean = peer?.context?.accountSession == session && peer.link.connected.value &&
        (plan == null || plan.accepts(peer.device.address, peer.device.name, account))

    fun mayObserveLan(
        session: String,
        account: String,
        selected: WorkbenchDevice?,
        suppressedName: String?,
        peer: WifiLiveConnection?,
        plan: SavedReconnectPlan?,
    ): Boolean {
        // Without a plan, any selected device that is not suppressed may be observed.
        if (selected == null || selected.name == suppressedName) return false
        if (plan == null) return true
        // With a plan, the Bluetooth link must be live and accepted, and saved Wi-Fi must exist in
        // the plan or in the selected device's record.
        return bluetoothLive(session, account, peer, plan) &&
            (plan.hasSavedWifi || SavedReconnectPolicy.hasSavedNetwork(selected.record))
    }
}
