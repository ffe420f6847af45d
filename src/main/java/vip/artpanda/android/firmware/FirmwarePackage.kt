/*
 * Describes one downloadable firmware image decoded with kotlinx.serialization; snake_case JSON
 * keys map through SerialName, and only layoutId may be absent, in which case it defaults to null.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwarePackage(
    @SerialName("layout_id") val layoutId: String? = null,
    val size: Int,
    val sha256: String,
    val url: String,
    @SerialName("write_partitions") val writePartitions: List<Int>,
    @SerialName("layout_migration") val layoutMigration: Boolean,
    val integrity: FirmwareIntegrity,
)
