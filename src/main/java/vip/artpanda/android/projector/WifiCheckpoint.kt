/*
 * Holds a serializable Wi-Fi transaction for one peer and account, validates it through valid, and
 * compares SSID bytes by content.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

@Serializable
data class WifiCheckpoint(
    val transactionId: Long,
    val peer: String,
    val deviceId: String,
    val accountId: String,
    val ssidBytes: ByteArray,
    val startedAtMillis: Long
) {
    /**
     * Needs a transaction id from 1 to 0xFFFFFFFF, an account of 1 to 128 UTF-8 bytes, a
     * 12-character uppercase hex device id that is not all zeros, and 1 to 32 SSID bytes that
     * WifiWire.utf8 accepts. startedAtMillis is not checked.
     */
    val valid: Boolean
        get() = transactionId in 1..0xFFFF_FFFFL &&
            DeviceCatalog.validAddress(peer) &&
            accountId.isNotEmpty() &&
            accountId.toByteArray(Charsets.UTF_8).size <= 128 &&
            deviceId.length == 12 &&
            deviceId.all { it in "0123456789ABCDEF" } &&
            deviceId.any { it != '0' } &&
            ssidBytes.size in 1..32 &&
            WifiWire.utf8(ssidBytes) != null

    fun matches(peer: String, account: String): Boolean =
        this.peer == peer && this.accountId == account

    override fun equals(other: Any?): Boolean = other is WifiCheckpoint &&
        transactionId == other.transactionId &&
        peer == other.peer &&
        deviceId == other.deviceId &&
        accountId == other.accountId &&
        ssidBytes.contentEquals(other.ssidBytes) &&
        startedAtMillis == other.startedAtMillis

    /**
     * Hashes only transactionId and the SSID content, which equal objects always share.
     */
    override fun hashCode(): Int = 31 * transactionId.hashCode() + ssidBytes.contentHashCode()

    override fun toString(): String = "WifiCheckpoint(transactionId=$transactionId)"
}
