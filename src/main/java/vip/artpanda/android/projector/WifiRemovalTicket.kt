/*
 * Records that removal of networkCount networks was accepted for one owner and device at
 * acceptedAt.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

/** Stored Wi-Fi removal ticket; holds neither BSSIDs nor SSIDs. */
@Serializable
internal data class WifiRemovalTicket(
    val owner: String,
    val deviceId: String,
    val acceptedAt: Long,
    val networkCount: Int,
) {
    /**
     * True only shortly after acceptance, e.g. acceptedAt 1000 passes up to now 120999 and fails
     * at 121000.
     */
    fun current(owner: String, deviceId: String, now: Long): Boolean =
        this.owner == owner &&
            this.deviceId == deviceId &&
            networkCount in 1..257 &&
            acceptedAt >= 0 && now >= acceptedAt &&
            now - acceptedAt < 120_000L
}
