/*
 * Serializable record linking a device id to a peer address and advertised name, with a derived
 * check over every field.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable
import kotlin.text.Charsets

@Serializable
data class WifiScanCapability(
    val schema: Int = 1,
    val protocol: Int = 1,
    val deviceId: String,
    val peer: String,
    val advertisedName: String,
    val verifiedAtMillis: Long,
) {
    /**
     * Recomputed on each read; the id must already be normalized and not all zeros, and the name
     * is limited by UTF-8 bytes, so 64 two-byte characters exactly reach 128.
     */
    val valid: Boolean
        get() =
            schema == 1 &&
                protocol == 1 &&
                deviceId.length == 12 &&
                deviceId == ProjectorProtocol.normalizeId(deviceId) &&
                deviceId.any { it != '0' } &&
                DeviceCatalog.validAddress(peer) &&
                advertisedName.toByteArray(Charsets.UTF_8).size <= 128 &&
                advertisedName.none { it.isISOControl() } &&
                verifiedAtMillis > 0L
}
