package vip.artpanda.android.projector

/**
 * Equality and hashing still use all four fields.
 */
data class PendingLegacyWifi(
    val peer: String,
    val account: String,
    val ssid: String,
    val expectedDeviceId: String?
) {
    // Leaves every field out of the string form.
    override fun toString(): String = "PendingLegacyWifi()"
}
