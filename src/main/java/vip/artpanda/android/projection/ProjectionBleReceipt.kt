/*
 * Pairs a device id with a byte count, as a transfer's result.
 */
package vip.artpanda.android.projection

data class ProjectionBleReceipt(
    val deviceId: String,
    val byteCount: Int,
)
