/*
 * Turns the projector's JSON replies about removing a saved Wi-Fi network into checked values, and
 * throws WifiRemovalException with INVALID_REPLY on any malformed or inconsistent reply. snapshot
 * reads the current state first. Its currentHex then drives savedNetworks, which filters and
 * orders the entries, and status checks its reply against a network from that list.
 * acknowledgement maps a reply code to success, BUSY or REJECTED, and the object keeps no state
 * between calls.
 */
package vip.artpanda.android.projector

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object WifiRemovalPolicy {

    private fun invalid(): Nothing {
        throw WifiRemovalException(WifiRemovalFailure.INVALID_REPLY)
    }

    /**
     * Accepts 2 to 64 hex digits of even length, so 1 to 32 bytes, and returns null for any other
     * input or when a byte is zero; for example "4869" gives two bytes, but "4800" gives null.
     */
    fun bytes(hex: String): ByteArray? {
        if (hex.length !in 2..64 || hex.length.rem(2) != 0 ||
            !hex.all { character -> character in "0123456789abcdefABCDEF" }
        ) {
            return null
        }
        return hex.chunked(2)
            .map { chunk -> chunk.toInt(16).toByte() }
            .toByteArray()
            .takeIf { value -> value.all { byte -> byte.toInt() != 0 } }
    }

    /**
     * Writes lowercase with two digits per byte, so hex from here compares equal even when the
     * incoming hex was uppercase.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { byte ->
        byte.unsigned().toString(16).padStart(2, '0')
    }

    /**
     * Checks the size cap before decoding; a failed UTF-8 decode or JSON parse also ends as
     * INVALID_REPLY.
     */
    private fun json(bytes: ByteArray): JsonElement {
        if (bytes.size > 262144) {
            invalid()
        }
        val value = WifiWire.utf8(bytes) ?: invalid()
        return controlJson(value) ?: invalid()
    }

    private fun JsonElement?.string(): String? =
        (this as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content

    /**
     * Strings and JSON null give null, a boolean gives 1 or 0 only when allowBoolean is set, and
     * any other primitive is parsed as a decimal.
     */
    private fun JsonElement?.number(allowBoolean: Boolean = false): BigDecimal? {
        val value = this as? JsonPrimitive ?: return null
        if (value.isString || value is JsonNull) {
            return null
        }
        value.booleanOrNull?.let { boolean ->
            if (!allowBoolean) {
                return null
            }
            return if (boolean) BigDecimal.ONE else BigDecimal.ZERO
        }
        return value.content.toBigDecimalOrNull()
    }

    /**
     * wifi_op_v1 must have exactly 8 colon-separated fields, of which only two are used: field 6,
     * a hex hash below 2^32, and field 7, a hex 0 or 1 online flag that must agree with the
     * decoded state. When online, wifi_current_hex must decode and hash to that value.
     */
    fun snapshot(bytes: ByteArray): WifiRemovalSnapshot {
        val parsed = ProjectorNativeState.decode(bytes)
        val root = json(bytes) as? JsonObject ?: invalid()
        val op = root["wifi_op_v1"].string() ?: invalid()
        val fields = op.split(':')
        if (fields.size != 8) {
            invalid()
        }
        fun field(value: String, limit: Long): Long =
            value.toLongOrNull(16)?.takeIf { number -> number in 0..<limit } ?: invalid()
        val hash = field(fields[6], 1L shl 32)
        val online = field(fields[7], 2) == 1L
        if (online != parsed.networkOnline) {
            invalid()
        }
        val currentHex = root["wifi_current_hex"].string()
        val current = currentHex?.let(::bytes)
        if (parsed.networkOnline && (current == null ||
                ProjectorNativeState.frameHash(current) != hash)
        ) {
            invalid()
        }
        return WifiRemovalSnapshot(
            ready = parsed.ready,
            online = parsed.networkOnline,
            currentHex = if (parsed.networkOnline) hex(current!!) else null,
            ssidHash = hash,
        )
    }

    /**
     * Keys entries by SSID hex, so a later duplicate replaces an earlier one. An unsaved entry is
     * kept only if it is the connected network, and a missing SSID is tolerated only when saved is
     * 0.
     */
    fun savedNetworks(
        bytes: ByteArray,
        snapshot: WifiRemovalSnapshot,
    ): List<WifiRemovalNetwork> {
        val entries = json(bytes) as? JsonArray ?: invalid()
        if (entries.size > 256) {
            invalid()
        }
        val networks = linkedMapOf<String, WifiRemovalNetwork>()
        entries.forEachIndexed { position, element ->
            val item = element as? JsonObject ?: invalid()
            val saved = item["saved"].number(true) ?: invalid()
            if (saved.compareTo(BigDecimal.ZERO) != 0 &&
                saved.compareTo(BigDecimal.ONE) != 0
            ) {
                invalid()
            }
            // A present ssid_hex is authoritative; the plain ssid is only used without it.
            val ssidHexField = item["ssid_hex"].string()
            val ssid = if (ssidHexField != null) {
                bytes(ssidHexField)
            } else {
                item["ssid"].string()?.toByteArray(Charsets.UTF_8)
                    ?.takeIf { value -> value.size in 1..32 && value.all { it.toInt() != 0 } }
            }
            if (ssid == null) {
                if (saved.compareTo(BigDecimal.ONE) == 0) {
                    invalid()
                }
                return@forEachIndexed
            }
            val ssidHex = hex(ssid)
            if (saved.compareTo(BigDecimal.ZERO) == 0 && ssidHex != snapshot.currentHex) {
                return@forEachIndexed
            }
            // index defaults to the array position; a value strictly between -1 and 256 is
            // truncated, so 3.7 becomes 3 and -0.5 becomes 0.
            val index = item["index"].number(true)?.let { value ->
                if (value <= BigDecimal(-1) || value >= BigDecimal(256)) {
                    invalid()
                }
                value.toInt()
            } ?: position
            val bssid = item["bssid"].string() ?: ""
            if (index !in 0..255 || bssid.toByteArray(Charsets.UTF_8).size > 64 ||
                LanJson.hasControl(bssid)
            ) {
                invalid()
            }
            networks[ssidHex] = WifiRemovalNetwork(index, bssid, ssidHex)
        }
        // Adds the connected network with index 0 and an empty BSSID when the list left it out.
        snapshot.currentHex?.takeUnless(networks::containsKey)?.let { current ->
            networks[current] = WifiRemovalNetwork(0, "", current)
        }
        // false sorts before true, so the connected network comes last and the rest follow hex
        // order.
        return networks.values.sortedWith(
            compareBy<WifiRemovalNetwork>({ it.hex == snapshot.currentHex }).thenBy { it.hex },
        )
    }

    /**
     * Code -16 means BUSY, and any other nonzero code, or a ssid_hex that differs from the chosen
     * network, is invalid. saved and connected must be JSON booleans, not strings or numbers.
     */
    fun status(bytes: ByteArray, network: WifiRemovalNetwork): WifiRemovalStatus {
        val root = json(bytes) as? JsonObject ?: invalid()
        val code = root["code"].number() ?: invalid()
        if (code.compareTo(BigDecimal(-16)) == 0) {
            throw WifiRemovalException(WifiRemovalFailure.BUSY)
        }
        if (code.compareTo(BigDecimal.ZERO) != 0 ||
            root["ssid_hex"].string() != network.hex
        ) {
            invalid()
        }
        fun bool(key: String): Boolean =
            (root[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: invalid()
        return WifiRemovalStatus(bool("saved"), bool("connected"))
    }

    fun acknowledgement(bytes: ByteArray) {
        if (bytes.size > 262144) {
            invalid()
        }
        val text = WifiWire.utf8(bytes) ?: invalid()
        if (text.isBlank()) {
            // A blank reply counts as success.
            return
        }
        val root = json(bytes) as? JsonObject ?: invalid()
        // Code 0 succeeds, -16 is BUSY and any other number is REJECTED; a missing or non-numeric
        // code is invalid.
        val code = root["code"].number() ?: invalid()
        if (code.compareTo(BigDecimal.ZERO) != 0) {
            throw WifiRemovalException(
                if (code.compareTo(BigDecimal(-16)) == 0)
                    WifiRemovalFailure.BUSY
                else
                    WifiRemovalFailure.REJECTED,
            )
        }
    }
}
