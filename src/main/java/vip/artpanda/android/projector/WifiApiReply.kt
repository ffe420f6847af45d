/*
 * Parses a device RESPONSE frame into a checked reply and exposes flags derived from it. decode
 * validates the frame against the sequence, operation and transaction id the caller sent. It then
 * reads fixed offsets for result, state, ids, IP address and feature bits and builds the reply;
 * any mismatch throws WifiApiException. equals and hashCode compare the SSID by content because it
 * is held as a byte array.
 */
package vip.artpanda.android.projector

import vip.artpanda.android.projector.WifiApiProtocol.ResultCode

data class WifiApiReply(val operation: WifiApiProtocol.Operation, val transactionId: Long, val attempt: Long, val result: ResultCode,
    val state: WifiApiProtocol.State, val features: Int, val ssidBytes: ByteArray, val ipAddress: String?) {
    /**
     * Undecodable bytes give an empty string, though decode only accepts SSIDs that utf8 can
     * decode.
     */
    val ssid: String get() = WifiWire.utf8(ssidBytes).orEmpty()
    /**
     * Requires the IP too, which decode sets only for OK results in the CONNECTED state.
     */
    val connected: Boolean get() = result == ResultCode.OK && state == WifiApiProtocol.State.CONNECTED && ipAddress != null
    val supportsScan: Boolean get() = features and 2 != 0
    /**
     * Both the 0x4 and 0x8 bits must be set: features 0x0e supports scan and provisioning, while
     * 0x06 supports scan only.
     */
    val supportsProvisioning: Boolean get() = features and 0xc == 0xc
    /**
     * True once the state is CONNECTED or FAILED, or for any result other than OK.
     */
    val terminal: Boolean get() = state in setOf(WifiApiProtocol.State.CONNECTED, WifiApiProtocol.State.FAILED) || result != ResultCode.OK

    override fun equals(other: Any?): Boolean = other is WifiApiReply && operation == other.operation &&
        transactionId == other.transactionId && attempt == other.attempt && result == other.result && state == other.state &&
        features == other.features && ssidBytes.contentEquals(other.ssidBytes) && ipAddress == other.ipAddress
    /**
     * Hashes a subset of the fields equals compares, so equal replies always hash alike.
     */
    override fun hashCode(): Int = 31 * transactionId.hashCode() + ssidBytes.contentHashCode()
    override fun toString(): String = "WifiApiReply(operation=$operation, result=$result, state=$state)"

    companion object {
        fun decode(frame: BleFrame, operation: WifiApiProtocol.Operation, transactionId: Long, sequence: Int): WifiApiReply {
            if (frame.command != WifiApiProtocol.RESPONSE || frame.sequence != sequence) invalid()
            val p = frame.payload
            // Fixed 19-byte header followed by the SSID, whose length is stored at offset 18
            if (p.size !in 19..51 || p[0].unsigned() != 1 || p[1].unsigned() != operation.code || p[18].unsigned() > 32 || p.size != 19 + p[18].unsigned()) invalid()
            // Unknown result or state codes are rejected rather than mapped to a default.
            val result = ResultCode.entries.firstOrNull { it.code == p[2].unsigned() } ?: invalid()
            val state = WifiApiProtocol.State.entries.firstOrNull { it.code == p[3].unsigned() } ?: invalid()
            // A transaction id mismatch gets its own error, separate from malformed replies.
            if (WifiWire.u32(p, 4) != transactionId) throw WifiApiException(WifiApiError.WRONG_TRANSACTION)
            // Payload layout: result at 2, state at 3, transaction id at 4, attempt at 8, IPv4
            // octets at 12 to 15, features at 16, SSID from 19.
            val ssid = p.copyOfRange(19, p.size); val attempt = WifiWire.u32(p, 8)
            if (WifiWire.utf8(ssid) == null) invalid()
            var ip: String? = null
            // The IP bytes are read only for a successful connection; otherwise ip stays null.
            if (result == ResultCode.OK && state == WifiApiProtocol.State.CONNECTED) {
                val value = p.copyOfRange(12, 16).map { it.unsigned() }
                // Rejects first octet 0, 127 or 224 and above, link-local 169.254, an empty SSID
                // except for STATUS, and a zero attempt for START or RESULT.
                if ((ssid.isEmpty() && operation != WifiApiProtocol.Operation.STATUS) || value[0] == 0 || value[0] == 127 ||
                    value[0] >= 224 || value[0] == 169 && value[1] == 254 || operation in setOf(WifiApiProtocol.Operation.START, WifiApiProtocol.Operation.RESULT) && attempt == 0L) invalid()
                ip = value.joinToString(".")
            }
            return WifiApiReply(operation, transactionId, attempt, result, state, WifiWire.u16(p, 16), ssid, ip)
        }
        private fun invalid(): Nothing = throw WifiApiException(WifiApiError.INVALID_REPLY)
    }
}
