/*
 * Turns a projector's Wi-Fi scan reply into a list of 2.4 GHz networks, then ranks, checks and
 * summarizes that list. decode reads JSON bytes through LanJson, finds the network rows and
 * normalizes each row into a DeviceWifiNetwork. The other functions take such a list: they mark it
 * offline, find the single current router SSID, confirm a chosen network, check whether a form can
 * be submitted, sort and deduplicate for display, and build a WifiDeviceRecord. stationAddress
 * separately pulls a station IP out of a runtime reply.
 */
package vip.artpanda.android.projector

import java.math.BigInteger
import java.text.Collator
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object DeviceWifiPolicy {
    fun decode(bytes: ByteArray): List<DeviceWifiNetwork> {
        val root: JsonElement = LanJson.read(bytes, LanError.INVALID_WIFI)
        if (
            root is JsonObject &&
            root["busy"] == JsonPrimitive(true) ||
            (root as? JsonObject)?.get("code")?.let(LanJson::integer) == -16
        ) {
            // Because && binds tighter than ||, the reply is busy if it is an object with busy
            // true, or if it has code -16.
            throw LanException(LanError.BUSY)
        }
        // Finds the list of network objects, possibly nested under a wrapper key.
        fun rows(value: JsonElement, depth: Int = 0): List<JsonObject>? {
            // Too much nesting gives null here, and decode then reports INVALID_WIFI.
            if (depth > 16) return null
            // An array counts only if every element is an object, so one stray value rejects it.
            // An empty array gives an empty list, not an error. For objects, the first wrapper key
            // whose value yields rows wins.
            return when (value) {
                is JsonArray -> value.takeIf { it.all { element -> element is JsonObject } }?.map { it as JsonObject }
                is JsonObject -> listOf("wifi", "wifi_list", "list", "data")
                    .firstNotNullOfOrNull { key -> value[key]?.let { rows(it, depth + 1) } }
                else -> null
            }
        }
        val records = rows(root) ?: throw LanException(LanError.INVALID_WIFI)
        // fallback is the row's position among all records, counting rows dropped later. A name
        // that is not 1 to 32 UTF-8 bytes, or that holds control characters, drops the row.
        return records.mapIndexedNotNull { fallback, object_ ->
            val ssid = (object_["ssid"] ?: object_["name"])?.let(LanJson::string)
                ?.takeIf { it.encodeToByteArray().size in 1..32 && !LanJson.hasControl(it) }
                ?: return@mapIndexedNotNull null
            val channel = object_["channel"]?.let(LanJson::integer) ?: 0
            // A "frequency" field feeds both band and freq when the more specific keys are absent.
            val band = (object_["band"] ?: object_["frequency"])?.let(LanJson::string)?.lowercase().orEmpty()
            // A freq that is not numeric counts as 0 in the filter below. For example, "5180" is
            // dropped because it is at least 4900, and a band of "5 GHz" matches the regex.
            val freq = (object_["freq"] ?: object_["frequency"])?.let(LanJson::string)
            // Only 2.4 GHz networks are kept.
            if (
                channel >= 15 ||
                (freq?.toIntOrNull() ?: 0) >= 4900 ||
                Regex("[56]\\s*(ghz|g\\b)").containsMatchIn(band)
            ) return@mapIndexedNotNull null
            val encryption = (
                object_["encryption_type"] ?: object_["encryption"] ?: object_["security"]
                )?.let(LanJson::string).orEmpty()
            val raw = object_["intensity"] ?: object_["signal"] ?: object_["rssi"]
            // Percentages are scaled down to a 0..3 level.
            val signal = raw?.let(LanJson::integer)?.let {
                // For example, 80 becomes 3, 60 becomes 2 and 10 becomes 0. A value of 3 stays 3,
                // a negative RSSI becomes 0, and a missing value becomes 1.
                if (it > 3) (it / 25).coerceIn(0, 3) else it.coerceAtLeast(0)
            } ?: 1
            val connectedStatus = (object_["status"]?.let(LanJson::string)?.lowercase().orEmpty()) in
                setOf("connected", "online", "associated")
            val ip = (object_["sta_ip"] ?: object_["ip_address"] ?: object_["local_ip"] ?: object_["ip"])
                ?.let(LanJson::string)
            // If an index key is present but is not an integer, the index is -1.
            val index = if ("index" in object_) object_["index"]?.let(LanJson::integer) ?: -1 else fallback
            val bssid = object_["bssid"]?.let(LanJson::string).orEmpty()
            val connected = object_["connected"]?.let(LanJson::flag) == true ||
                object_["state"]?.let(LanJson::flag) == true ||
                connectedStatus
            // An explicit flag overrides the type string, so "WPA2" counts as encrypted and "open"
            // or an empty string does not.
            val encrypted = (object_["encryption"] ?: object_["secure"])?.let(LanJson::flag)
                ?: (encryption.lowercase() !in setOf("", "0", "none", "open"))
            val saved = object_["saved"]?.let(LanJson::flag) ?: false
            DeviceWifiNetwork(
                index = index,
                ssid = ssid,
                bssid = bssid,
                connected = connected,
                signalLevel = signal,
                encrypted = encrypted,
                saved = saved,
                encryptionType = encryption,
                frequency = freq,
                ipAddress = ip?.takeIf(ProjectorLanAddress::valid),
            )
        }
    }

    /**
     * When offline, every network loses its connected mark and IP address.
     */
    fun applyingOnline(online: Boolean, networks: List<DeviceWifiNetwork>): List<DeviceWifiNetwork> =
        if (online) networks else networks.map { it.copy(connected = false, ipAddress = null) }

    /**
     * Gives a name only when exactly one distinct SSID other than the hotspot is connected. No
     * match, two different names, or fresh = false all give null.
     */
    fun currentSsid(
        networks: List<DeviceWifiNetwork>,
        hotspot: String,
        fresh: Boolean = true,
    ): String? =
        if (!fresh) null
        else networks.filter { it.connected && it.ssid != hotspot }
            .map { it.ssid }
            .distinct()
            .singleOrNull()

    /**
     * An empty bssid on the selected network matches a connected row with any bssid.
     */
    fun confirms(selected: DeviceWifiNetwork, networks: List<DeviceWifiNetwork>): Boolean =
        networks.any {
            it.connected && it.ssid == selected.ssid &&
                (selected.bssid.isEmpty() || it.bssid.equals(selected.bssid, ignoreCase = true))
        }

    /**
     * The password is checked only for encrypted networks.
     */
    fun canSubmit(network: DeviceWifiNetwork, hotspot: String, password: String): Boolean =
        network.provisionable && network.ssid != hotspot &&
            (!network.encrypted || ProjectorProtocol.validWifiPassword(password))

    fun visible(networks: List<DeviceWifiNetwork>, hotspot: String): List<DeviceWifiNetwork> {
        // Rows are grouped by SSID plus lowercased BSSID. From each group the connected row is
        // kept first, and then the strongest one.
        val unique = networks
            .filter { it.ssid != hotspot }
            .groupBy { it.ssid to it.bssid.lowercase() }
            .mapNotNull { (_, values) ->
                values.sortedWith(
                    compareByDescending<DeviceWifiNetwork> { it.connected }
                        .thenByDescending { it.signalLevel },
                ).firstOrNull()
            }
        val naturalOrder = Collator.getInstance()
        // Connected networks come first, then stronger signals, then SSIDs in natural order.
        return unique.sortedWith { left, right ->
            when {
                left.connected != right.connected -> if (left.connected) -1 else 1
                left.signalLevel != right.signalLevel -> right.signalLevel.compareTo(left.signalLevel)
                else -> naturalCompare(naturalOrder, left.ssid, right.ssid)
            }
        }
    }

    // Compares digit runs numerically and the rest with the collator.
    private fun naturalCompare(order: Collator, left: String, right: String): Int {
        // For example, "AP10" and "AP9" split into ["AP","10"] and ["AP","9"], and 10 > 9 puts
        // "AP9" first. BigInteger handles digit runs too long for Long. When one name runs out of
        // tokens first, it sorts first.
        val token = Regex("[0-9]+|[^0-9]+")
        val lhs = token.findAll(left).map { it.value }.toList()
        val rhs = token.findAll(right).map { it.value }.toList()
        for (index in 0 until minOf(lhs.size, rhs.size)) {
            val compared = if (lhs[index].first().isDigit() && rhs[index].first().isDigit()) {
                BigInteger(lhs[index]).compareTo(BigInteger(rhs[index]))
            } else {
                order.compare(lhs[index], rhs[index])
            }
            if (compared != 0) return compared
        }
        return lhs.size.compareTo(rhs.size)
    }

    fun verifiedRecord(
        identity: ProjectorLanIdentity,
        hotspot: String,
        endpoint: String,
        networks: List<DeviceWifiNetwork>,
        stationHint: String? = null,
    ): WifiDeviceRecord {
        val ssid = currentSsid(networks, hotspot)
        // Addresses come only from connected rows on the current SSID, leaving out 192.168.68.1.
        val addresses = networks.filter { it.connected && it.ssid == ssid }
            .mapNotNull { it.ipAddress }
            .filter { it != "192.168.68.1" && ProjectorLanAddress.valid(it) }
            .distinct()
        // The hint is only used when no reported address exists at all.
        val station = addresses.singleOrNull()
            ?: ssid?.let {
                // The hint needs a known SSID. When several distinct addresses exist, both the
                // reported addresses and the hint are ignored, so station is null.
                stationHint?.takeIf(ProjectorLanAddress::valid)?.takeIf { address ->
                    address != "192.168.68.1"
                }
            }?.takeIf { addresses.isEmpty() }
        return WifiDeviceRecord(
            identity = identity,
            hotspotSsid = hotspot,
            ipAddress = if (endpoint == "192.168.68.1") endpoint else station ?: endpoint,
            routerSsid = ssid,
            lastLanAddress = station,
        )
    }

    /**
     * Searches the root, then device_info, then network, trying the keys in the listed order. It
     * returns the first valid address that is not 192.168.68.1. A root that is not an object gives
     * null.
     */
    fun stationAddress(bytes: ByteArray): String? =
        (LanJson.read(bytes, LanError.INVALID_RUNTIME) as? JsonObject)?.let {
            listOfNotNull(
                it,
                it["device_info"] as? JsonObject,
                it["network"] as? JsonObject,
            )
        }?.firstNotNullOfOrNull { object_ ->
            listOf("ip_addr", "sta_ip", "wifi_ip", "ip_address", "local_ip", "ip").firstNotNullOfOrNull {
                object_[it]?.let(LanJson::string)
                    ?.takeIf { address -> address != "192.168.68.1" && ProjectorLanAddress.valid(address) }
            }
        }
}
