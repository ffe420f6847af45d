/*
 * Picks a saved projector to reconnect to from added entries, saved Wi-Fi records, the selected
 * snapshot and scan results. plan resolves the device id, then the target name, then the peer,
 * then a saved record screened by hasSavedNetwork; automatic narrows inputs to the current
 * selection and calls plan.
 */
package vip.artpanda.android.projector

import java.util.Locale

// Pure selection policy for saved reconnects. A saved router SSID, a non-fallback IP address
// or a non-fallback LAN address counts as a saved network; an added projector entry is optional.
object SavedReconnectPolicy {
    fun hasSavedNetwork(record: WifiDeviceRecord?): Boolean {
        val router = record?.routerSsid
        // A router SSID counts only when it is valid and differs from the record's own hotspot
        // SSID.
        val hasRouter = router != null && ProjectorProtocol.validSsid(router) &&
            router != record?.hotspotSsid
        // A missing record, or an IP that is the fixed fallback or invalid, gives no saved
        // address.
        val fallbackAddress = record == null || record.ipAddress == "192.168.68.1" ||
            !ProjectorLanAddress.valid(record.ipAddress)
        val hasLanAddress = record?.lastLanAddress != null &&
            record.lastLanAddress != "192.168.68.1" &&
            ProjectorLanAddress.valid(record.lastLanAddress)
        return hasRouter || !fallbackAddress || hasLanAddress
    }

    fun targetName(
        requested: String,
        recordId: String?,
        saved: SelectedProjectorSnapshot?,
        capabilities: List<WifiScanCapability>
    ): String? {
        if (requested.isEmpty()) return null
        // The snapshot's device id is borrowed only when its name equals the request ignoring
        // case, or hotspotName links its id to the request.
        val savedNameMatchesRequest = saved != null &&
            (saved.name.equals(requested, ignoreCase = true) ||
                WorkbenchSelectionPolicy.hotspotName(
                    saved.deviceId,
                    listOf(requested)
                ) != null)
        // An explicit recordId always takes precedence over the snapshot's id.
        val id = ProjectorProtocol.normalizeId(
            recordId ?: if (savedNameMatchesRequest) saved?.deviceId.orEmpty() else ""
        )
        // Only a well-formed, non-zero 12-character identity can resolve a name.
        if (id.length != 12) return null
        if (id.all { it == '0' }) return null
        // A snapshot with a known peer, the same id and a YM-style name answers directly, without
        // consulting scans.
        if (saved != null && saved.peer != null &&
            ProjectorProtocol.normalizeId(saved.deviceId) == id &&
            ProjectorAdvertisement.isYmName(saved.name)
        ) return saved.name
        val matched = capabilities
            .filter {
                it.valid && it.deviceId == id && ProjectorAdvertisement.isYmName(it.advertisedName)
            }
        // Spellings are compared in upper case, so two scans differing only in case collapse to
        // one and the first scan's spelling is returned; two different names give null.
        val spelled = matched.map { it.advertisedName.uppercase(Locale.ROOT) }.distinct()
        return if (spelled.size == 1) matched.first().advertisedName else null
    }

    // Builds a reconnect plan from already-loaded saved state. Added projector entries provide
    // peer/name context and are not a prerequisite for a reconnect.
    fun plan(
        requested: String,
        added: List<AddedProjector>,
        networks: List<WifiDeviceRecord>,
        selected: SelectedProjectorSnapshot?,
        capabilities: List<WifiScanCapability>,
        account: String?
    ): SavedReconnectPlan {
        val direct = networks.firstOrNull { it.hotspotSsid.equals(requested, true) }
        val added = added.firstOrNull {
            it.name.equals(requested, true) || (it.deviceId != null && direct?.identity?.matches(it.deviceId) == true)
        }
        val selected = selected?.takeIf { s ->
            s.name.equals(requested, true) || (added != null && added.address == s.peer) ||
                direct?.identity?.matches(s.deviceId) == true
        }
        // Id precedence is the added entry, then the direct record, then the snapshot.
        val id = added?.deviceId ?: direct?.identity?.deviceId ?: selected?.deviceId
        val name = added?.name ?: targetName(requested, id, selected, capabilities)
        val peers = capabilities
            .filter {
                it.valid && it.deviceId == id &&
                    it.advertisedName.equals(name, ignoreCase = true)
            }
            .map { it.peer }
            .toSet()
        // The scan peer is used only when exactly one distinct peer advertises this id and name;
        // none or several give null.
        val scanPeer = peers.singleOrNull()
        val peer = added?.address ?: selected?.peer ?: scanPeer
        // With no id, or no record matching it, the snapshot's routing hint stands in.
        val saved = id?.let { target -> networks.firstOrNull { it.identity.matches(target) } }
            ?: selected?.routingHint()
        // The request becomes displayName and the id becomes expectedDeviceId; savedWifi is
        // dropped unless hasSavedNetwork accepts it.
        return SavedReconnectPlan(
            requested,
            name,
            peer,
            id,
            saved?.takeIf(::hasSavedNetwork),
            account
        )
    }

    // Automatic restoration needs an account, a selected projector, a valid peer address
    // and a YM-style target name.
    fun automatic(
        selected: SelectedProjectorSnapshot?,
        added: List<AddedProjector>,
        networks: List<WifiDeviceRecord>,
        capabilities: List<WifiScanCapability>,
        account: String?
    ): SavedReconnectPlan? {
        // A null or empty account, or no selection, ends here.
        if (account.isNullOrEmpty() || selected == null) return null
        val added = added.firstOrNull {
            it.address == selected.peer ||
                (!it.deviceId.isNullOrEmpty() && it.deviceId.equals(selected.deviceId, true))
        }
        val requested = added?.let { WorkbenchSelectionPolicy.displayName(it, networks) } ?: selected.name
        // plan receives at most this one added entry, so other added entries cannot influence the
        // result.
        return plan(requested, listOfNotNull(added), networks, selected, capabilities, account)
            .takeIf { it.peer?.let { p -> DeviceCatalog.validAddress(p) } == true && ProjectorAdvertisement.isYmName(it.targetName) }
    }
}
